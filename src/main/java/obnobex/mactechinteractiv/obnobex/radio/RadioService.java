/*
 * Plays one stream at a time in a MediaPlayer for clients bound through LocalBinder, and reports
 * each change on the default EventBus. playOrPause either pauses the playing player, resumes a
 * prepared player built for the same URL, or builds a new player through play. The prepared flag
 * and playerUrl carry that choice between calls, and the listeners and release clear prepared so
 * that a stream that ended, failed or was replaced is prepared again.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Plays the stream with MediaPlayer and posts its status on the default EventBus as the
 * PlaybackStatus_* strings that AutoMediaBrowserService reads.
 */
public class RadioService extends Service {
    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private String playerUrl;
    /**
     * True only between the prepared callback and the next completion, error or release.
     */
    private boolean prepared;

    public class LocalBinder extends Binder {
        RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void playOrPause(String streamUrl) {
        if (isPlaying()) {
            player.pause();
            EventBus.getDefault().post("PlaybackStatus_PAUSED");
        } else if (prepared && streamUrl.equals(playerUrl)) {
            player.start();
            EventBus.getDefault().post("PlaybackStatus_PLAYING");
        } else {
            play(streamUrl);
        }
    }

    private void play(String streamUrl) {
        // Frees the previous player first, and prepared stays false until the new player reports
        // ready.
        release();
        playerUrl = streamUrl;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            EventBus.getDefault().post("PlaybackStatus_PLAYING");
        });
        // A stream that ended or failed is prepared anew when it is played again.
        player.setOnCompletionListener(mp -> {
            prepared = false;
            EventBus.getDefault().post("PlaybackStatus_STOPPED");
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            EventBus.getDefault().post("PlaybackStatus_ERROR");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener after it.
            return true;
        });
        try {
            player.setDataSource(streamUrl);
            player.prepareAsync();
            EventBus.getDefault().post("PlaybackStatus_LOADING");
        } catch (IOException e) {
            Log.e("RadioService", "play: " + streamUrl, e);
            EventBus.getDefault().post("PlaybackStatus_ERROR");
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
