/*
 * Drives AutoMediaBrowserService through its media session the way a car host would, with
 * Robolectric playing Android's part. Host creates the services and binds RadioService, dispatch
 * hands a command to the session and runs the main looper, and state and session read back what
 * the session reported. Each test starts from setUp's direct stream registered with
 * ShadowMediaPlayer, and tearDown destroys both services so that no player carries over between
 * tests. Checks made through playing read the MediaPlayer itself, while state reads the session's
 * PlaybackState, so the two can disagree.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

/** Each job of the service, started as Android starts it, with the real RadioManager and RadioService. */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaBrowserServiceTest extends Host {
    /**
     * The same address is registered with ShadowMediaPlayer and expected back as the browse item's
     * media URI, so the player and the browse tree agree.
     */
    static final String STREAM = "http://127.0.0.1/live.mp3";

    @Before
    public void setUp() {
        // ShadowMediaPlayer stands for the device's decoder: an hour-long stream, prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Set before create, so the service starts from a direct stream address; the playlist
        // tests replace it with a MockWebServer URL before their own create.
        service.streamUrl = STREAM;
    }

    @After
    public void tearDown() {
        // Destroys the browser service first and RadioService after it.
        destroy();
    }

    private boolean playing() {
        // Reads the bound RadioService's MediaPlayer through RadioManager, so it is false when no
        // binding exists and when the stream is paused or stopped.
        return service.radioManager.isPlaying();
    }

    @Test
    public void startOnDirectStreamSetsUpTheSession() {
        // start runs the main looper after create, so onServiceConnected has already run by the
        // time serviceBound is checked.
        start();
        assertTrue(service.mSession.isActive());
        assertEquals(service.mSession.getSessionToken(), service.getSessionToken());
        assertTrue(EventBus.getDefault().isRegistered(service));
        assertTrue(service.radioManager.serviceBound);
    }

    @Test
    public void startOnPlaylistPlaysTheAddressItNames() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The body holds a blank line, an #EXTINF line and the address padded with spaces. The
            // media URI must equal STREAM exactly, so the address line has to be picked out and
            // trimmed.
            server.enqueue(new MockResponse().setBody("#EXTM3U\n\n#EXTINF:-1,Radio X\n " + STREAM + " \n"));
            service.streamUrl = server.url("/station.m3u").toString();
            controller.create();
            // The session is built only after the download ends, so awaitSession polls up to 200
            // times at 25 ms each, about five seconds in all.
            awaitSession();
            assertEquals(Uri.parse(STREAM), children(null).get(0).getDescription().getMediaUri());
            dispatch("dispatchPlay");
            assertTrue(playing());
        }
    }

    @Test
    public void failedPlaylistDownloadStillSetsUpTheSession() throws Exception {
        MockWebServer server = new MockWebServer();
        // Starting the server and then shutting it down gives a real local address that refuses
        // the connection, so the download fails at once.
        server.start();
        service.streamUrl = server.url("/station.m3u").toString();
        server.shutdown();
        controller.create();
        awaitSession();
        // Even after a failed download the browser service must hand out the session's token.
        assertEquals(service.mSession.getSessionToken(), service.getSessionToken());
    }

    @Test
    public void playlistErrorStatusKeepsThePlaylistAddress() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A 404 whose body is plain text must not be read as a stream address, so streamUrl
            // keeps the playlist URL.
            server.enqueue(new MockResponse().setResponseCode(404).setBody("Not Found\n"));
            String playlist = server.url("/station.m3u").toString();
            service.streamUrl = playlist;
            controller.create();
            awaitSession();
            assertEquals(playlist, service.streamUrl);
        }
    }

    @Test
    public void browseGivesTheStationUnderTheRootOnly() {
        start();
        List<MediaBrowserCompat.MediaItem> items = children(null);
        assertEquals(1, items.size());
        assertTrue(items.get(0).isPlayable());
        MediaDescriptionCompat item = items.get(0).getDescription();
        assertEquals("genealogia", item.getMediaId());
        assertEquals(Info.StationName, item.getTitle().toString());
        assertEquals("Radio X", item.getDescription().toString());
        // Checks the generated icon's first pixel against the station's fixed colour.
        assertEquals(0xFFC62828, item.getIconBitmap().getPixel(0, 0));
        assertEquals(Uri.parse(STREAM), item.getMediaUri());
        // getBoolean falls back to true here, so the check passes only when the extra is present
        // and set to false; a missing key would fail it.
        assertFalse(item.getExtras().getBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true));
        assertFalse(item.getExtras().getBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true));
        // A parent other than the root has no children.
        assertTrue(children("other").isEmpty());
    }

    @Test
    public void prepareAndPlayStartTheStreamOnce() {
        start();
        dispatch("dispatchPrepare");
        assertTrue(playing());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // RadioManager.playOrPause toggles, so a second play on a playing stream must not reach
        // it; the stream stays on.
        dispatch("dispatchPlay");
        assertTrue(playing());
    }

    @Test
    public void pauseStopAndResume() {
        start();
        // Pause with nothing playing must not start the stream through the toggle.
        dispatch("dispatchPause");
        assertFalse(playing());
        dispatch("dispatchPlay");
        dispatch("dispatchPause");
        assertFalse(playing());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        dispatch("dispatchPlay");
        assertTrue(playing());
        dispatch("dispatchStop");
        assertFalse(playing());
        // The player's own status follows the STOPPED that onStop sets.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // With nothing playing, a second stop must not toggle the stream back on. No player status
        // follows it, so STOPPED stands.
        dispatch("dispatchStop");
        assertFalse(playing());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void skipIsNotSupported() {
        start();
        dispatch("dispatchPlay");
        // Skip to next is refused with ERROR_CODE_NOT_SUPPORTED and a toast, while the state stays
        // PLAYING and playback goes on.
        dispatch("dispatchNext");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, service.mSession.getController().getPlaybackState().getErrorCode());
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
        dispatch("dispatchPrevious");
        // The actions must equal ACTION_PLAY_PAUSE exactly, so any skip flag set alongside it
        // fails the check.
        assertEquals(PlaybackStateCompat.ACTION_PLAY_PAUSE, service.mSession.getController().getPlaybackState().getActions());
        assertTrue(playing());
    }

    @Test
    public void playFromMediaIdStartsOnlyTheStation() {
        start();
        // An unknown media id still sets the station metadata but starts nothing; only genealogia
        // plays.
        dispatch("dispatchPlayFromMediaId", "other");
        MediaMetadataCompat metadata = session("mMetadata");
        assertEquals(Info.StationName, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Live Stream", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertFalse(playing());
        dispatch("dispatchPlayFromMediaId", "genealogia");
        assertTrue(playing());
    }

    @Test
    public void lostBindingIsReplacedAndPlayFromUriPlays() {
        start();
        RadioManager lost = service.radioManager;
        // Clearing the flag makes the binding look lost, so the next command must build and bind a
        // new RadioManager instead of reusing the old one.
        lost.serviceBound = false;
        dispatch("dispatchPrepareFromMediaId", "genealogia");
        assertNotSame(lost, service.radioManager);
        assertTrue(service.radioManager.serviceBound);
        // Preparing from the media id leaves the session PAUSED, not playing.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        service.radioManager.serviceBound = false;
        // The call can arrive before the new binding connects. RadioManager then holds the URL as
        // pending until onServiceConnected, which runs during dispatch's idle, and only then plays
        // it.
        dispatch("dispatchPlayFromUri", from(Uri.class, Uri.parse(STREAM)), from(Bundle.class, null));
        assertTrue(service.radioManager.serviceBound);
        assertTrue(playing());
    }

    @Test
    public void voiceSearchWords() {
        start();
        // Trace: "play the radio" starts the stream and "resume" leaves it on. The capitalised
        // "Stop" and then "pause" leave it off. An empty query plays, and any other words stop it
        // again.
        dispatch("dispatchPlayFromSearch", "play the radio");
        assertTrue(playing());
        dispatch("dispatchPlayFromSearch", "resume");
        assertTrue(playing());
        dispatch("dispatchPlayFromSearch", "Stop");
        assertFalse(playing());
        dispatch("dispatchPlayFromSearch", "pause");
        assertFalse(playing());
        dispatch("dispatchPlayFromSearch", "");
        assertTrue(playing());
        dispatch("dispatchPlayFromSearch", "something else");
        assertFalse(playing());
    }

    @Test
    public void mediaButtonsReachTheSession() throws Exception {
        start();
        // The system hands a media button sent to the session's controller on to the session.
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        ReflectionHelpers.setField(service.mSession.getController().getMediaController(), "mSessionBinder",
                Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
                    dispatch("dispatchMediaButton", from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])));
                    return true;
                }));
        dispatch("dispatchPlay");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A media-button start command must return START_STICKY, and the play/pause key it carries
        // pauses the running stream.
        assertEquals(Service.START_STICKY, service.onStartCommand(button, 0, 1));
        // Runs a second of looper time, so any delayed handling of the key is done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(playing());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // A null intent, as a restarted sticky service receives, must also return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void playerStatusSetsTheSessionState() {
        start();
        // PLAYING appears twice to show that the state leaves STOPPED again. ERROR and IDLE both
        // map to STATE_STOPPED.
        String[] statuses = {"LOADING", "PLAYING", "PAUSED", "STOPPED", "PLAYING", "ERROR", "IDLE"};
        int[] states = {PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_STOPPED};
        for (int i = 0; i < statuses.length; i++) {
            EventBus.getDefault().post("PlaybackStatus_" + statuses[i]);
            // The status name is the assertion message, so a failure names the status that mapped
            // wrongly.
            assertEquals(statuses[i], states[i], state());
        }
    }

    @Test
    public void playerErrorsAndEndOfStreamStopTheSession() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        // The hour-long source fails 500 ms into playback. Idling for one second delivers that
        // error, and the session goes from PLAYING to STOPPED.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        start();
        dispatch("dispatchPlay");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // Registering a 1000 ms source replaces the failing one. Because the error cleared
        // prepared, play prepares a fresh player, and two seconds of idling run it to completion,
        // which posts STOPPED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 0));
        dispatch("dispatchPlay");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void nowPlayingSetsTheMetadata() {
        start();
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A Pair of text and bitmap is the now-playing event: the text becomes the artist while
        // the title stays the station name.
        EventBus.getDefault().post(new Pair<>("Song - Artist", art));
        MediaMetadataCompat metadata = session("mMetadata");
        assertEquals(Info.StationName, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Song - Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(4, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
    }

    @Test
    public void destroyReleasesTheSession() {
        start();
        controller.destroy();
        // Play after destroy must not start the stream. The session must also be marked destroyed
        // and the service no longer registered on the EventBus.
        dispatch("dispatchPlay");
        assertFalse(playing());
        assertTrue(this.<Boolean>session("mDestroyed"));
        assertFalse(EventBus.getDefault().isRegistered(service));
    }
}
