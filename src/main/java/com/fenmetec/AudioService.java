/*
 * Plays a Playlist one track at a time, with a new MediaPlayer for each track, and reports each
 * change through local broadcasts, a foreground notification and a media session. Commands come
 * from start intents, media session callbacks and direct calls by bound screens, and all of them
 * go through play, pause, stop, skip and rewind. playTrack builds the player and prepares it
 * asynchronously, onPrepared seeks and resumes it, and onCompletion advances the playlist or
 * stops. setPlaybackState is the one place the state changes, and it keeps the playlist's copy,
 * the session and the STATE_CHANGED broadcast in step. A PLAY for a playlist the service does not
 * hold waits in pendingPlay until the static load hook delivers that playlist on the main thread.
 */
package com.fenmetec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it to follow its state and start
 * it with its actions; it answers with local broadcasts, keeps a notification while it plays,
 * follows audio focus and keeps a media session.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared, and isPrepared counts only Playing and
     * Paused. Each constant's name() is sent as the STATE extra, so renaming a constant changes
     * what receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * FOCUSED is set only after the helper reports a granted request, so requestAudioFocus and
     * abandonAudioFocus each act at most once per grant.
     */
    enum AudioFocusState { FOCUSED, NO_FOCUS }

    /**
     * Actions, extras and broadcasts are plain strings built from these prefixes, so whoever sends
     * or receives them has to build the same strings.
     */
    private static final String ACTION_PREFIX = "com.fenmetec.audio.action.";
    private static final String EXTRA_PREFIX = "com.fenmetec.extra.";
    private static final String BROADCAST_PREFIX = "com.fenmetec.broadcast.";
    /** The catalog of the audio cache that the screens make current. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The channel is created in onCreate on Android O and later, and every notification is posted
     * on it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * There is only one id, so each updateNotification replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * audioFocusHelper is created in onCreate and also serves as the focus-change listener in the
     * request built by getAudioFocusRequest.
     */
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /** The player of the current track; null when none is loaded. */
    PlayerControls playerController;
    /** Where the next track starts, in milliseconds, when auto resume is set. */
    int resumePosition;

    /**
     * onPrepared reads this flag and seeks only when resumePosition is also above zero.
     */
    private boolean autoResume;
    private Playlist playlist;
    /**
     * This field is kept after stop, and getNowPlayingText hides it while stopped. takePlaylist
     * uses it to find the same track again in a reloaded playlist.
     */
    private AudioItem currentItem;
    /** The current track plays from the network rather than from the app or the cache. */
    private boolean streaming;
    /** A PLAY for a playlist that its manager is loading. */
    private Intent pendingPlay;
    /**
     * The request is built once and reused, so abandoning focus passes the same object that asked
     * for it.
     */
    private AudioFocusRequest focusRequest;
    private MediaSessionCompat mediaSession;
    private LocalBroadcastManager broadcastManager;
    /**
     * Position ticks and the load hook's posts run on the main looper, the same thread as the
     * player and service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * startPlayer posts this ticker, and pause and releasePlayer remove it; it sends -1 when no
     * track is prepared.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
            // The ticker reposts itself every second, so only removeCallbacks ends the chain.
            handler.postDelayed(this, 1000L);
        }
    };

    /** Drops a pending PLAY when its playlist's manager could not load it. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself first, so it fires at most once for each
            // registration made by requestPlaylist.
            broadcastManager.unregisterReceiver(this);
            // Only a PLAY that is still waiting is dropped and reported; when none waits, the
            // broadcast is ignored.
            if (pendingPlay != null) {
                pendingPlay = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    };

    /**
     * onStartCommand compares against these strings, so an intent sent to the service must carry
     * one of them exactly as its action.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Plays the next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Plays the previous track. */
    public String getRewindAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * What pausing does to the notification: 0 keeps it, 1 removes it.
     */
    int getPausedType() {
        // This always returns 0, so pause refreshes the notification text and calls
        // stopForeground(false), which keeps the notification showing.
        return 0;
    }

    /**
     * The player type that the state broadcasts carry.
     */
    int getServiceType() {
        // This always returns 0, and the value is sent as the PLAYER_TYPE extra of every
        // STATE_CHANGED broadcast.
        return 0;
    }

    /**
     * The player and the focus request share these attributes, so both describe the same media
     * usage.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * requestAudioFocus and abandonAudioFocus call this only on Android O and later.
     * audioFocusHelper must already exist because it becomes the listener; onCreate creates it
     * before any playback.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * The helper is asked only when focus is not already held. On Android O and later it gets the
     * request object, and on older versions only the gain type. A refusal leaves the state at
     * NO_FOCUS, and startPlayer starts the player anyway.
     */
    void requestAudioFocus() {
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Focus is given up only when it is held. If the helper reports failure, the state stays
        // FOCUSED and a later call tries again.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    /**
     * A playlist manager loaded a playlist: the service takes it when it is the one it plays, or
     * the one that a pending PLAY waits for.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The hook posts to the main looper so that takePlaylist runs on the service's own thread,
        // whatever thread calls it. The service is looked up when the post runs, so if it was
        // destroyed in the meantime the playlist is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && playlist != null) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist; it hands over the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Expansion hands over a fresh copy of the playlist, and it is taken exactly as a load is.
        onPlaylistLoaded(playlist);
    }

    /**
     * This handles two cases. If a pending PLAY names this playlist's id, that PLAY now runs. If
     * instead the loaded playlist is a non-empty copy of the one being played, it replaces that
     * one, keeping the current track and state. Example: the current item moves from index 3 to 5
     * in the new copy, so the index is set to 5; if the item is absent, the copy's own index
     * stands.
     */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlay != null && TextUtils.equals(loaded.id, pendingPlay.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            Intent intent = pendingPlay;
            // pendingPlay is cleared and the playlist is set before play runs. play then finds a
            // matching id and plays instead of requesting the playlist again.
            pendingPlay = null;
            playlist = loaded;
            play(intent);
        } else if (loaded.size() > 0 && loaded.isSamePlaylist(playlist)) {
            int position = loaded.indexOf(currentItem);
            if (position != -1) {
                loaded.setCurrentIndex(position);
            }
            loaded.playbackState = playbackState;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager and the focus helper must exist before the session is set up, because
        // session callbacks reach play and pause, which use them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // NotificationChannel exists only from Android O, so older versions post without creating
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        setUpMediaSession();
        // The service is published for the static hooks only after it is fully set up.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before focus and session so nothing plays once they are gone.
        // running is cleared so that hooks posted later find no service.
        releasePlayer();
        abandonAudioFocus();
        releaseMediaSession();
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing apart from returning the start mode.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused current track. A
     * PLAY for a playlist that the service does not hold (one sent when a download ends, after its
     * screen is gone) asks the playlist's manager to load it, and plays once it is loaded.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // An intent without PLAYLIST_ID uses the playlist already held. One that names a different
        // playlist, or arrives when none is held, goes to requestPlaylist and waits.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A missing TRACK_INDEX keeps the current index. An index out of range falls back to 0;
        // for example, index 7 in a 5-track list plays track 0.
        int position = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        position = playlist.isValidIndex(position) ? position : 0;
        // The same track at the same index is not restarted unless stopped. A paused track
        // resumes, and a playing or preparing one is left as it is.
        if (playlist.isCurrentIndex(position) && AudioItem.areSame(currentItem, playlist.getItem(position))
                && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(position);
    }

    private void requestPlaylist(Intent intent) {
        // A new request replaces any earlier pending PLAY, so only the latest one runs when its
        // playlist arrives.
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // The TITLE extra is shown as the now-playing text while the playlist loads.
        if (title != null) {
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", title));
        }
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // The failure receiver is registered only when the intent names the manager's prefix;
        // without it, a failed load can only be reported through a cancelled PendingIntent.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry it, as this service's own
            // broadcasts do, match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent goes straight down the failure path: the PLAY is dropped
            // and an error is broadcast.
            loadFailedReceiver.onReceive(this, intent);
        }
    }

    /**
     * Loads the track at position and prepares it; onPrepared starts it.
     */
    private void playTrack(int position) {
        // Releasing first keeps at most one MediaPlayer alive and stops the previous track's
        // position ticks.
        releasePlayer();
        playlist.setCurrentIndex(position);
        currentItem = playlist.getCurrentItem();
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The source is the cached file if the cache catalog holds the uri, otherwise an asset,
        // otherwise the uri itself. Only a remote item that is not cached counts as streaming.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        boolean cached = cache != null && cache.isCached(currentItem.uri);
        streaming = currentItem.isRemote() && !cached;
        try {
            if (cached) {
                player.setDataSource(cache.getFilePath(currentItem.uri));
            } else if (currentItem.isAsset()) {
                // Example: folder "intro" and uri "a.mp3" open the asset "intro/a.mp3"; with no
                // folder, "a.mp3" is opened directly.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            // On a failed source, the unused player is released, the service stops, and the error
            // names the item.
            player.release();
            stop();
            broadcastError(getString(R.string.unable_to_play, getNowPlayingText(currentItem)));
            return;
        }
        playerController = new PlayerControls(player,
                currentItem.type.isLiveStream() ? 0 : PlayerControls.CONTENT_CONTROL_MASK.SEEK_TO);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", position));
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Metadata first carries duration -1, and onPrepared replaces it with the real duration.
        updateSessionMetadata();
        if (streaming) {
            // updateStreamUrl adds to the metadata already in the session, so it has to follow
            // updateSessionMetadata.
            updateStreamUrl(currentItem.uri);
        }
        // The notification goes up before preparing so the service is in the foreground while a
        // stream buffers.
        updateNotification(getNowPlayingText());
        // prepareAsync returns at once; onPrepared or onError follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        updateMetadata(getNowPlayingText(), mp.getDuration());
        // resumePosition is not reset here, so while autoResume stays on, each newly prepared
        // track seeks to it.
        if (autoResume && resumePosition > 0) {
            playerController.seekTo(resumePosition);
        }
        resume();
    }

    /**
     * Starts the prepared player and its position broadcasts.
     */
    void startPlayer() {
        // Focus is asked for before start, but playback starts even when focus is refused.
        requestAudioFocus();
        playerController.player.start();
        // Removing the ticker before posting it keeps repeated resumes from running two tickers,
        // which would send two broadcasts each second.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * Plays the prepared track from where it stands.
     */
    void resume() {
        // This expects a prepared playerController. The state is broadcast before the notification
        // and the player start.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * The end of a track advances by the playlist's repeat mode; past the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track, stop also ends the service and removes the
        // notification.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before stop, because getNowPlayingText returns "" once the state is
        // Stopped.
        String title = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterward.
        return true;
    }

    /**
     * Pauses a playing track and, with abandonFocus, gives up audio focus, also when a short loss
     * of focus has paused it already. Such a loss pauses without giving it up, and the focus
     * helper resumes once focus comes back. A kept notification drops "(playing)".
     */
    void pause(boolean abandonFocus) {
        // Focus is given up before the state check, so a track already paused by a focus loss
        // still releases it.
        if (abandonFocus) {
            abandonAudioFocus();
        }
        // Preparing, Paused and Stopped return here, so a pause during preparation does not stop
        // the track from starting once prepared.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        playerController.player.pause();
        setPlaybackState(PlaybackState.Paused);
        if (getPausedType() != 1) {
            updateNotification(getNowPlayingText());
        }
        // stopForeground(false) keeps the notification but lets the system stop the service like
        // any background one.
        stopForeground(getPausedType() == 1);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // This goes through play, so an intent naming the current track resumes it, and one naming
        // another track starts that track.
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // The player is released on every call. The state broadcast and the empty text are sent
        // only on the change to Stopped, so repeated stops do not repeat them.
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
        }
        abandonAudioFocus();
        stopForeground(true);
        // stopSelf ends the started state; screens that are still bound keep the service alive.
        stopSelf();
    }

    void skip() {
        // When next reports no track, nothing changes and the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the stream at the intent's URL on its own, titled by its TITLE extra.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // This replaces the held playlist with one built from the url alone, using the url as
            // its id, TITLE as the track title, and the LIVE_STREAM type. As a result, seeking is
            // refused and getDuration returns -1.
            playlist = new Playlist.PlaylistBuilder(url, intent.getStringExtra(EXTRA_PREFIX + "TITLE"))
                    .expand(new String[] {url}, new String[] {intent.getStringExtra(EXTRA_PREFIX + "TITLE")},
                            new String[] {""}, new String[] {AudioItem.TrackType.LIVE_STREAM.code})
                    .build();
            playTrack(0);
        }
    }

    private void releasePlayer() {
        // The ticker is removed before release so it never asks a released player for its
        // position.
        handler.removeCallbacks(positionUpdater);
        if (playerController != null) {
            playerController.player.release();
            playerController = null;
        }
    }

    public void seekTo(int position) {
        if (isPrepared() && playerController.supports(PlayerControls.CONTENT_CONTROL_MASK.SEEK_TO)) {
            playerController.seekTo(position);
            // The requested position is broadcast at once rather than waiting for the next
            // one-second tick.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /** The position in the current track in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? playerController.player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 when it is unknown. */
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? playerController.player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded and ready: playing or paused. */
    public boolean isPrepared() {
        // Preparing does not count, so position, duration and seeking wait until onPrepared.
        return playerController != null && (isPlaying() || isPaused());
    }

    public boolean isStreaming() {
        // The streaming flag outlives a stop, so it is reported only while not stopped.
        return streaming && !isStopped();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This swaps the playlist without touching the player, so the loaded track keeps playing.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether the next track starts at resumePosition. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The current track's title, or its uri when it has none; empty when nothing plays.
     */
    public String getNowPlayingText() {
        return isStopped() ? "" : getNowPlayingText(currentItem);
    }

    private static String getNowPlayingText(AudioItem item) {
        // Example: with an empty title and uri "song.mp3", the text is "song.mp3".
        return item == null ? "" : !TextUtils.isEmpty(item.title) ? item.title : item.uri;
    }

    /**
     * Every call updates the session and broadcasts, even when the state has not changed.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        updateMediaSession();
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getServiceType()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must accept that
        // category.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Shows text in the service's notification and keeps the service in the foreground. A tap
     * reopens the playlist's screen.
     */
    void updateNotification(String text) {
        // A tap opens the playlist's owner screen when it is named, and otherwise the app's launch
        // screen, with SINGLE_TOP and the fromNotification extra.
        Intent screen = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        screen.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification update the extras of
        // the one PendingIntent rather than creating another.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // startForeground is called again on each update, which refreshes the text of the same
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    protected void setUpMediaSession() {
        mediaSession = new MediaSessionCompat(this, "AudioService");
        // Session buttons reach the same methods as start actions. onPlay sends a PLAY with no
        // extras, which resumes or plays the held playlist's current track.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play(new Intent(getPlayAction()));
            }

            @Override
            public void onPause() {
                pause(true);
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSkipToNext() {
                skip();
            }

            @Override
            public void onSkipToPrevious() {
                rewind();
            }
        });
        mediaSession.setActive(true);
    }

    protected void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    protected void updateMediaSession() {
        if (mediaSession != null) {
            // Preparing maps to BUFFERING, and only Stopped maps to STOPPED.
            int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : isPaused() ? PlaybackStateCompat.STATE_PAUSED
                    : playbackState == PlaybackState.Preparing ? PlaybackStateCompat.STATE_BUFFERING
                    : PlaybackStateCompat.STATE_STOPPED;
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .setState(state, Math.max(getCurrentPosition(), 0), 1f).build());
        }
    }

    protected void updateSessionMetadata() {
        // Duration -1 marks the track's length as not yet known, until onPrepared supplies it.
        updateMetadata(getNowPlayingText(), -1);
    }

    protected void updateMetadata(String title, long duration) {
        if (mediaSession != null) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration).build());
        }
    }

    protected void updateStreamUrl(String url) {
        MediaMetadataCompat metadata = mediaSession != null ? mediaSession.getController().getMetadata() : null;
        // The URI is added only to existing metadata; with none set yet, nothing is written.
        if (metadata != null) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder(metadata)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url).build());
        }
    }
}
