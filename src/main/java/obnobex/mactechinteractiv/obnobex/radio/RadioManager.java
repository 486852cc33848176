package obnobex.mactechinteractiv.obnobex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds RadioService and hands it the stream. playOrPause toggles: it starts (or resumes) the
 * stream when nothing plays and pauses it when it plays. A call made before the binding is
 * connected is carried out once it is.
 */
public class RadioManager {
    /**
     * Public so that a caller can see the binding has gone and bind anew; onServiceDisconnected
     * clears it.
     */
    public boolean serviceBound;
    private final Context context;
    private RadioService service;
    private String pendingUrl;

    private RadioManager(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new, unbound manager; call bind before expecting playback.
     */
    public static RadioManager with(Context context) {
        return new RadioManager(context);
    }

    public void bind() {
        context.bindService(new Intent(context, RadioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * False until the binding has connected, even when a call is waiting.
     */
    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public void playOrPause(String streamUrl) {
        // Only the last call made before connection is kept, and it runs once as a start. Two
        // early calls do not toggle each other.
        if (service == null) {
            pendingUrl = streamUrl;
        } else {
            service.playOrPause(streamUrl);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).getService();
            serviceBound = true;
            // The waiting call is cleared after it runs, so a later reconnection does not play it
            // again.
            if (pendingUrl != null) {
                service.playOrPause(pendingUrl);
                pendingUrl = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made after this wait for the next connection.
            service = null;
            serviceBound = false;
        }
    };
}
