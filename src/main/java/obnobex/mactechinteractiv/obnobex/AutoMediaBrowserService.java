/*
 * Publishes one live radio stream to media browser clients through a MediaSessionCompat and drives
 * a RadioManager from that session's transport callbacks. onCreate may first fetch an .m3u
 * playlist with OkHttp to find the real stream address, then initialization() runs on the main
 * thread to create the session, subscribe to EventBus, load the cover art and bind the
 * RadioManager. Player status strings and track events arrive over EventBus and become
 * PlaybackStateCompat values and metadata on the session. The fields mSession, radioManager,
 * streamUrl and coverImage are shared by the callbacks, the event handlers and the browse methods,
 * and all of them stay unset until initialization() has run.
 */
package obnobex.mactechinteractiv.obnobex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.inmystream.radiox.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

public class AutoMediaBrowserService extends MediaBrowserServiceCompat {
    private static final String CURRENT_MEDIA_POSITION = "media_position_key";
    /**
     * Root id handed out by onGetRoot and compared in onLoadChildren; the two must agree, or the
     * browse tree comes back empty.
     */
    private static final String MY_MEDIA_ROOT_ID = "meuiddaraiz";
    /**
     * These two keys are set to false on the browse item's extras in onLoadChildren.
     */
    private static final String PLAYBACK_SLOT_RESERVATION_SKIP_TO_NEXT = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String PLAYBACK_SLOT_RESERVATION_SKIP_TO_PREV = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    MediaSessionCompat mSession;
    RadioManager radioManager;
    /**
     * Starts as the configured station address and may be replaced by the playlist entry resolved
     * in onCreate; every playOrPause call and the browse item's media URI read it.
     */
    String streamUrl = Info.StationURL;
    private Bitmap coverImage;
    private String strAppName;
    private String strSongName;
    /**
     * Set in onDestroy and checked by initialization(), so a playlist fetch that finishes after
     * destruction builds no session.
     */
    private boolean destroyed;
    /**
     * Local state codes, passed only to setMediaPlaybackState.
     */
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    private static final int BUFFERING = 3;
    private static final int CONNECTING = 4;
    private static final int STOPPED = 5;
    private static final int NOT_SUPPORTED = 6;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("autoService", "created");

        // Playlist URLs are resolved to the actual stream URL before the session is set up
        if (!streamUrl.isEmpty() && streamUrl.endsWith(".m3u")) {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(streamUrl)
                    .build();
            // Runs on an OkHttp background thread. On failure the session is still set up, on the
            // playlist's own address.
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    Log.i("autoService", "onFailure: ");
                    // Posting to the main looper makes initialization() run on the main thread, as
                    // it does when onCreate calls it directly.
                    new Handler(Looper.getMainLooper()).post(AutoMediaBrowserService.this::initialization);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The stream address is the playlist's first line that is neither blank nor a
                    // # comment, trimmed; an error status leaves the playlist's own address.
                    for (String line : response.body().string().split("\n")) {
                        if (response.isSuccessful() && !line.trim().isEmpty() && !line.trim().startsWith("#")) {
                            streamUrl = line.trim();
                            break;
                        }
                    }

                    Log.i("autoService", "response: ");

                    // Same main-thread hand-off as in onFailure, made once the resolved address is
                    // stored.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initialization();
                        }
                    });
                }
            });
        } else {
            // Taken for an empty address or any other suffix; for example, ".../stream.m3u8" does
            // not end with ".m3u" and is used as it stands.
            initialization();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, so the media
        // button hand-off is skipped in that case.
        if (intent != null) {
            MediaButtonReceiver.handleIntent(mSession, intent);
        }
        return START_STICKY;
    }

    private void initialization() {
        // Guards the delayed path from onCreate: when onDestroy has already run, nothing is
        // created or registered.
        if (destroyed) {
            return;
        }
        mSession = new MediaSessionCompat(this, "session_tag");

        // These flags ask for media buttons and transport controls to be routed to the callback
        // set below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Publishes the session's token so connected browser clients can build controllers for
        // this session.
        setSessionToken(mSession.getSessionToken());

        // Registered only after mSession exists, because both onEvent handlers write to the
        // session.
        EventBus.getDefault().register(this);

        strAppName = getResources().getString(R.string.app_name);
        // Both fields start as the app name; strSongName becomes the description of the browse
        // item in onLoadChildren.
        strSongName = getResources().getString(R.string.app_name);

        // Used as the browse item icon and as the album art in onPlayFromMediaId; it stays null
        // until this line runs.
        coverImage = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        radioManager = RadioManager.with(this);
        radioManager.bind();

        // Each callback reports its result through setMediaPlaybackState, and the player's own
        // status events may replace that state later.
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();

                Log.i("aaaaaaaaaa", "onPlay: " + radioManager.isPlaying());

                // playOrPause is called only when nothing is playing, so a repeated play command
                // does not call it a second time.
                if (!radioManager.isPlaying()) {
                    radioManager.playOrPause(streamUrl);
                    setMediaPlaybackState(PLAY);
                    Log.i("aaaaaaaaaa", "onPlay: inside");
                }
            }

            @Override
            public void onPause() {
                super.onPause();

                Log.i("aaaaaaaaaa", "onPause: ");
                // pauseMedia calls playOrPause only while playing, yet PAUSE is reported in both
                // cases.
                pauseMedia();
                setMediaPlaybackState(PAUSE);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                // Skipping has no meaning for a single live stream; the error state keeps the
                // current playing or paused state.
                setMediaPlaybackState(NOT_SUPPORTED);
                Toast.makeText(getApplicationContext(), "Not supported", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                setMediaPlaybackState(NOT_SUPPORTED);
                Toast.makeText(getApplicationContext(), "Not supported", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepare() {
                super.onPrepare();

                Log.i("aaaaaaaaaa", "onPrepare: " + radioManager.isPlaying());

                // Handled the same way as onPlay: preparing starts playback when the player is
                // idle.
                if (!radioManager.isPlaying()) {
                    radioManager.playOrPause(streamUrl);
                    setMediaPlaybackState(PLAY);
                    Log.i("aaaaaaaaaa", "onPrepare: inside");
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                Log.i("aaaaaaaaaa", "onStop: stopped");
                // STOPPED is reported before the player is touched, and playOrPause runs only if
                // something is playing.
                setMediaPlaybackState(STOPPED);


                if (radioManager.isPlaying()) {
                    radioManager.playOrPause(streamUrl);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The artist is the fixed "Live Stream" until a track event in onEvent replaces it
                // with the current song text.
                mSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, Info.StationName)
                        .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, "Live Stream")
                        .putText(MediaMetadataCompat.METADATA_KEY_GENRE, "Live Stream")
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverImage)
                        .build());

                Log.i("AutoService", "onPlayFromMediaId: " + streamUrl);
                // An unbound manager is swapped for a fresh one bound to the application context;
                // a null manager skips this block.
                if (radioManager != null && !radioManager.serviceBound) {
                    radioManager = RadioManager.with(getApplicationContext());
                    radioManager.bind();
                    setMediaPlaybackState(PAUSE);
                }

                // Only the id of the single browse item starts playback, compared without regard
                // to case; any other id just sets the metadata and rebinds.
                if (mediaId.equalsIgnoreCase("genealogia")) {
                    if (radioManager != null && !radioManager.isPlaying()) {
                        radioManager.playOrPause(streamUrl);
                    }
                }
                super.onPlayFromMediaId(mediaId, extras);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                super.onPrepareFromUri(uri, extras);
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {
                super.onPrepareFromMediaId(mediaId, extras);

                // Whether the manager is null or unbound, a new one is bound and PAUSE is
                // reported; preparing never starts playback here.
                if (radioManager != null) {
                    if (!radioManager.serviceBound) {
                        radioManager = RadioManager.with(getApplicationContext());
                        radioManager.bind();
                        setMediaPlaybackState(PAUSE);
                    }
                } else {
                    radioManager = RadioManager.with(getApplicationContext());
                    radioManager.bind();
                    setMediaPlaybackState(PAUSE);
                }
            }

            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                super.onPlayFromUri(uri, extras);

                // Same rebinding as in onPrepareFromMediaId, but PLAY is reported at once.
                if (radioManager != null) {
                    if (!radioManager.serviceBound) {
                        radioManager = RadioManager.with(getApplicationContext());
                        radioManager.bind();
                        setMediaPlaybackState(PLAY);
                    }
                } else {
                    radioManager = RadioManager.with(getApplicationContext());
                    radioManager.bind();
                    setMediaPlaybackState(PLAY);
                }

                // The given uri is not used; playback always uses streamUrl.
                if (!radioManager.isPlaying()) {
                    radioManager.playOrPause(streamUrl);
                    setMediaPlaybackState(PLAY);
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                Log.i("aaaaaaaaaa", "onPlayFromSearch: " + query);

                if (radioManager != null) {
                    if (!radioManager.serviceBound) {
                        radioManager = RadioManager.with(getApplicationContext());
                        radioManager.bind();
                        setMediaPlaybackState(PLAY);
                    }
                } else {
                    radioManager = RadioManager.with(getApplicationContext());
                    radioManager.bind();
                    setMediaPlaybackState(PLAY);
                }

                // An empty or null query calls playOrPause without checking the current state.
                if (query == null || query.isEmpty()) {
                    radioManager.playOrPause(streamUrl);
                } else if (query.toLowerCase().contains("play") || query.toLowerCase().contains("resume") || query.toLowerCase().contains("rid") || query.toLowerCase().contains("radio")) {
                    if (!radioManager.isPlaying()) {
                        radioManager.playOrPause(streamUrl);
                        setMediaPlaybackState(PLAY);
                    }
                } else if (query.toLowerCase().contains("pause") || query.toLowerCase().contains("stop")) {
                    if (radioManager.isPlaying()) {
                        radioManager.playOrPause(streamUrl);
                        setMediaPlaybackState(PAUSE);
                    }
                } else {
                    // Any query matching none of the words calls playOrPause without checking the
                    // current state.
                    radioManager.playOrPause(streamUrl);
                }
                super.onPlayFromSearch(query, extras);
            }
        });

        // Activated only after the flags, token and callback are in place.
        mSession.setActive(true);
    }

    /**
     * Maps the local state codes to a PlaybackStateCompat. Position is always reported as 0 with
     * speed 1, since a live stream has no meaningful position. Any code not listed leaves the
     * state null, and that null is then sent to the session.
     */
    private void setMediaPlaybackState(int state) {
        // Stays null for any code the switch does not list.
        PlaybackStateCompat playbackState = null;

        switch (state) {
            case PLAY:
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                        .build();
                break;
            case PAUSE:
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                        .build();
                break;
            case BUFFERING:
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1)
                        .build();
                break;
            case CONNECTING:
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1)
                        .build();
                break;
            case STOPPED:
                // In STOPPED, which player errors give too, only ACTION_PLAY_FROM_MEDIA_ID is
                // advertised, so controllers restart playback through the browse item rather than a
                // plain play button.
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                        .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                        .build();
                break;
            case NOT_SUPPORTED:
                // A refused command is no fatal error: the stream's state and controls stay, with
                // the error code beside them.
                playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(radioManager.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1)
                        .setErrorMessage(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, "Not supported")
                        .build();
                break;
        }

        // Replaces whatever state the session held before.
        mSession.setPlaybackState(playbackState);
    }

    private void pauseMedia() {
        // playOrPause is called only while playing, so a second pause does nothing.
        if (radioManager.isPlaying()) {
            radioManager.playOrPause(streamUrl);
        }
    }

    // Updates the session metadata with the current track text and cover art
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(Pair<String, Bitmap> pair) {
        // The title is always the station name; pair.first becomes the artist and pair.second the
        // album art.
        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, Info.StationName)
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, pair.first)
                .putText(MediaMetadataCompat.METADATA_KEY_GENRE, "Live Stream")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, pair.second)
                .build());
        Log.i("onEvent", "onEvent: called");
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(String status) {
        // LOADING maps to BUFFERING, ERROR and STOPPED both map to STOPPED, PAUSED and PLAYING map
        // directly; IDLE and any other string leave the session's state as it was.
        switch (status) {
            case "PlaybackStatus_LOADING":
                setMediaPlaybackState(BUFFERING);
                break;
            case "PlaybackStatus_ERROR":
                setMediaPlaybackState(STOPPED);
                break;
            case "PlaybackStatus_IDLE":
                break;
            case "PlaybackStatus_STOPPED":
                setMediaPlaybackState(STOPPED);
                break;
            case "PlaybackStatus_PAUSED":
                setMediaPlaybackState(PAUSE);
                break;
            case "PlaybackStatus_PLAYING":
                setMediaPlaybackState(PLAY);
                break;
        }
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no extras and no check of the calling package.
        return new MediaBrowserServiceCompat.BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Only the root has a child; any other parent id gets an empty list.
        if (parentId.equals(MY_MEDIA_ROOT_ID)) {
            Bundle extras = new Bundle();
            // With false for both keys, clients are told not to keep space for the skip buttons.
            extras.putBoolean(PLAYBACK_SLOT_RESERVATION_SKIP_TO_NEXT, false);
            extras.putBoolean(PLAYBACK_SLOT_RESERVATION_SKIP_TO_PREV, false);

            MediaBrowserCompat.MediaItem mediaItem =
                    new MediaBrowserCompat.MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId("genealogia")
                                    .setTitle(Info.StationName)
                                    .setIconBitmap(coverImage)
                                    .setDescription(strSongName)
                                    .setExtras(extras)
                                    .setMediaUri(Uri.parse(streamUrl))
                                    .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(mediaItem);
        }
        // The result is sent at once, without calling detach().
        result.sendResult(mediaItems);
    }

    /**
     * The session is released only if it was created, since initialization() may never have run
     * when the playlist fetch is still pending; a fetch that ends later sets nothing up.
     */
    @Override
    public void onDestroy() {
        // Set first, so a playlist callback still waiting on the main looper sees it and returns.
        destroyed = true;
        if (mSession != null) {
            mSession.release();
        }

        // Leaves the foreground state and removes its notification.
        stopForeground(true);
        // Undoes the registration made in initialization(), so no further events reach this
        // released session.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
