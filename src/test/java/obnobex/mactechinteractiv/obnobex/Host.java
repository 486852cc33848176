package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/**
 * Android's part under Robolectric: creates the player service and the browser service as the
 * system does, binds them, and hands commands to the session as the system does for a controller.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created and its binder registered before the browser service exists, so RadioManager's
     * bindService connects to this instance.
     */
    final ServiceController<RadioService> player = Robolectric.buildService(RadioService.class).create();
    final ServiceController<AutoMediaBrowserService> controller = Robolectric.buildService(AutoMediaBrowserService.class);
    final AutoMediaBrowserService service = controller.get();

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), player.get().onBind(null));
    }

    void start() {
        controller.create();
        // Binding connections and posted callbacks run only when the main looper idles.
        idle();
    }

    /** Waits for a playlist station's session, set up once the playlist download ends. */
    void awaitSession() throws InterruptedException {
        // At most 200 × 25 ms = 5 s. It returns quietly if no session appears, and the test then
        // fails on the null session.
        for (int i = 0; i < 200 && service.mSession == null; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    void destroy() {
        controller.destroy();
        player.destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void dispatch(String method, ClassParameter<?>... args) {
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        // The session's dispatch methods take the caller's identity first; here pid 1, uid 1.
        all[0] = from(RemoteUserInfo.class, new RemoteUserInfo("com.google.android.projection.gearhead", 1, 1));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(service.mSession.getMediaSession(), method, all);
        // Runs the callbacks and EventBus posts a command starts before the caller checks state.
        idle();
    }

    void dispatch(String method, String text) {
        dispatch(method, from(String.class, text), from(Bundle.class, null));
    }

    int state() {
        return service.mSession.getController().getPlaybackState().getState();
    }

    /** The session's own record: MediaControllerCompat reads metadata through the system, which stands empty here. */
    <T> T session(String field) {
        // mImpl holds the metadata the session was last given.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.mSession, "mImpl"), field);
    }

    /** Connects a MediaBrowserCompat as Android Auto does and loads the children of parentId (null: the root). */
    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        ComponentName name = new ComponentName(app, AutoMediaBrowserService.class);
        // The browser service's binder is registered here, just before binding, under the name the
        // browser connects to.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        List<MediaBrowserCompat.MediaItem> loaded = new ArrayList<>();
        // getRoot is valid only after connect has been idled through.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                loaded.addAll(items);
            }
        });
        idle();
        browser.disconnect();
        // Empty if onChildrenLoaded never ran before the second idle.
        return loaded;
    }
}
