package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertNotEquals;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

/**
 * Example: does the host's part as Android Auto would, against the station's stand-in server
 * (stubs/station): connects, browses the root, plays the station by its media id and pauses,
 * printing what the session reports after each step. The README runs it; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample extends Host {
    /**
     * Indexed by PlaybackStateCompat state codes 0 to 7; a higher state would overrun the array.
     */
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR"};

    @Test
    public void connectBrowsePlayPause() throws Exception {
        controller.create();
        awaitSession();
        // An unchanged streamUrl means the playlist could not be read, so the steps below would
        // not reach a real address.
        assertNotEquals("playlist not read: is the stand-in server running?", Info.StationURL, service.streamUrl);
        // ShadowMediaPlayer stands for the device's decoder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        MediaDescriptionCompat item = children(null).get(0).getDescription();
        System.out.println("browse: " + item.getMediaId() + " \"" + item.getTitle() + "\" (" + item.getDescription() + ") " + item.getMediaUri());
        dispatch("dispatchPlayFromMediaId", "genealogia");
        report("play");
        dispatch("dispatchPause");
        report("pause");
        // Called in the test itself, since this class has no @After.
        destroy();
    }

    private void report(String step) {
        MediaMetadataCompat metadata = session("mMetadata");
        System.out.println(step + ": " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " / "
                + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + ", state " + STATES[state()]);
    }
}
