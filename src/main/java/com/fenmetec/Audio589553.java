/*
 * Shows one audio playlist as a list with play, pause, seek, skip, shuffle and repeat controls,
 * and drives playback through AudioService while keeping download state in AudioCacheService. The
 * playlist is built from resource arrays, or it comes from Audio589553_PlaylistManager, which
 * loads, expands and saves it and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into updates of
 * the controls, and CacheSyncTask reconciles cache entries with files on disk and with the
 * service's playback state in the background. The fields playlist, audioService and
 * audioCacheService are shared by all of these. onCreate builds views and starts the playlist,
 * onStart binds both services and registers receivers, and onStop saves, cancels the sync task,
 * unbinds and unregisters, so service-dependent work happens between onStart and onStop.
 */
package com.fenmetec;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the listener for list row
 * clicks and row context menus from PlaylistAdapter, so the button id, the row position or the
 * menu group picks the action in onClick, onItemClick and onContextItemSelected.
 */
public class Audio589553 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialFlag = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabel.
     */
    int appNameResId = -1;
    /**
     * Holds the swatch color from onToolbarSwatchReady, used as the background of the
     * music_controls bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Scroll offset of the track info dialog: onSaveInstanceState reads it from the dialog's
     * scroll view, onCreate restores it, and onPrepareDialog scrolls back to it; showTrackInfo and
     * updateTrackInfoFields set it to 0 so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are written by setTrackInfo and the state bundle and read by
     * onPrepareDialog, where a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up: set before showDialog(GETTING_TRACK_INFO_DIALOG) so
     * onPrepareDialog knows what to fetch, kept in the state bundle so the lookup can restart
     * after recreation, and cleared when a lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null means no lookup is running.
     */
    MetadataTask metadataTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value skips the status lookup
     * and shows empty stream info. Being volatile, a write from any thread is seen by the next
     * read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; it switches onCreate
     * to the manager path and lets onRestart reload and onStop save.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onCreate sets it only
     * for a fresh launch that did not come from a notification, and refreshAdapter or
     * onServiceConnected clears it after one try.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;
    /**
     * These two carry a ringtone request across the permission dialog and the system settings
     * screen: the menu group code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in
     * either means nothing is pending.
     */
    private int permissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onCreate before any receiver is registered or click can arrive; the receivers,
     * onClick, playTrackAt and refreshPlaybackUi call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction true; showRefreshMenu and
     * hideRefreshMenu put or remove a progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshMenu ran before the menu existed; onCreateOptionsMenu sees it and shows
     * the progress then. It is saved in the state bundle so a rotation during expansion keeps the
     * progress.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
     * onCreate and is kept in the state bundle.
     */
    private boolean needRefreshAction;

    /**
     * The playlist managed by this activity.
     */
    private Playlist playlist;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Broadcast receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered; onStart creates and
     * registers it when null and onStop unregisters and nulls it, so repeated onStart calls do not
     * register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used for registering and unregistering for broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if ringtone setting is enabled
     */
    private boolean ringtoneEnabled = true;
    /**
     * True if notification sound setting is enabled
     */
    private boolean notificationSoundEnabled = true;
    /**
     * True if alarm sound setting is enabled
     */
    private boolean alarmSoundEnabled = true;

    /**
     * True if share is enabled on the context menu
     */
    private boolean shareEnabled = true;

    /**
     * True to show the share button on the action bar, false to hide it
     */
    private boolean shareVisible = true;

    /**
     * Broadcast receiver for audio cache service messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for audio service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Gets and processes broadcasts from AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action below first passes the check that the service's playlist is this
            // activity's playlist, so broadcasts about another playlist change nothing here.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is parsed with Enum.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("com.fenmetec.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.fenmetec.extra.STATE");
                intent.getIntExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // A new track is starting: the title comes from the service and the seek bar
                    // and time go back to 0 until POSITION_CHANGED or refreshPlaybackUi report
                    // real values.
                    case Preparing:
                        // Set current track text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show pause button and hide play button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Set seek bar/time to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum to the duration, fills both
                        // times and schedules progressUpdater, which keeps the position moving
                        // every second while playing.
                        refreshPlaybackUi();
                        // Show pause button and hide play button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Show play button and hide pause button
                        updatePlayPauseButtons(false);
                        // Start blinking the time
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here; a
                        // Stopped broadcast can arrive after a restart before refreshPlaybackUi
                        // has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show play button and hide pause button
                        updatePlayPauseButtons(false);
                        // Stop blinking the time
                        stopBlinking();
                        // A real track name is blanked on stop, but the no_track text is left in
                        // place, so after a stop the title shows either nothing or the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Update view to show or hide play button overlay depending on
                // the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmetec.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar maximum is set from getDuration in refreshPlaybackUi, so this
                    // position is in the same units and moves the thumb proportionally; the time
                    // label is the same value through TimeFormat.
                    int position = intent.getIntExtra("com.fenmetec.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmetec.extra.NOW_PLAYING_TEXT");
                // Example: a null or empty text shows the no_track string; a non-empty text while
                // the service is Stopped and the title is not no_track is replaced by an empty
                // string, matching the blank title the Stopped case leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmetec.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE");
                // A null message leaves the current title alone; otherwise the error replaces the
                // title and is also stored in statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for set ringtone service events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are received and neither changes the activity.
            if ("com.fenmetec.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.fenmetec.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Broadcast receiver for playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Gets and processes broadcasts from the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A playlist was read from the saved file; the manager keeps it as its current
            // playlist.
            if ("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist compares the
                // service's playlist with the old active playlist. A service holding no playlist
                // also counts as a match. Without the service this stays false and the service is
                // left alone.
                boolean update = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the previous repeat and shuffle modes in case they have changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null if the playlist could not be loaded
                Playlist loadedPlaylist = Audio589553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's own modes are replaced with the ones read before the
                    // swap; getRepeatMode and getShuffleMode read the saved preferences first, so
                    // the user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeLoaded gives the service the new playlist when the service is bound and
                    // its playlist matches, moving the loaded playlist's current index to the
                    // track the service is on.
                    mergeLoaded(playlist);

                    // Update the UI
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist for next time
                    savePlaylist();

                    if (update) {
                        // Update audio service with the latest playlist
                        audioService.setPlaylist(playlist);
                        // resumePosition is set to 0 every time this activity hands the service a
                        // playlist or issues a playback command. Keep the same step when adding
                        // new call sites.
                        audioService.resumePosition = 0;
                    }

                    // refreshPlaybackUi does not start the blink, so a service already paused on
                    // this playlist gets its blinking time back here.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                }
            } else if ("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean update = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the previous repeat and shuffle modes in case they have changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null if the playlist could not be loaded
                Playlist loadedPlaylist = Audio589553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoaded(playlist);

                    // Update the UI
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (update) {
                        // Update audio service with the latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hide the refresh menu action
                hideRefreshMenu();
            } else if ("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays; expandPlaylist also shows the refresh progress.
                expandPlaylist();
            } else if ("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.fenmetec.Audio589553.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status name is parsed with valueOf, so an unknown name throws. Only
                    // ERROR_EXPANDING hides the refresh progress; other statuses leave the menu as
                    // it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background task used to sync the cache states in the cache service with the cached files
     * and with the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity to access.
         */
        Audio589553 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist activePlaylist = activity.playlist;
            boolean result = false;
            // Make sure the playlist and audio cache service exist
            if (activePlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run and apply to every item of this pass.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // See if audio service is playing the same playlist as this activity
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared, and
                    // the later sync step is skipped because playingThisPlaylist is false.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Cases for an entry: marked cached but caching off or file gone
                                // becomes incomplete; marked DOWNLOADED but not cached becomes
                                // complete if the file exists, else NONE. Each change sets the
                                // result to true.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.path))) {
                                        // The cached file does not exist
                                        activity.audioCacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto caching starts only for queued items that can be downloaded
                                // and are not live streams; a PLAYING or STREAMING entry that is
                                // not the current track of this playlist is reset to STOPPED,
                                // clearing a playing mark left from earlier.
                                if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Auto cache queued downloadable tracks
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // Item is in a playing state but is not being played
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Sync the current track's state with the audio service
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service nothing can be compared with playback, so only the
                    // cached flag and the DOWNLOADED state are reconciled with the files; entries
                    // that already agree are skipped by continue and do not set the result.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Refresh the adapter if needed
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Created on each cache service connection and cancelled in onStop, so one task runs per bind.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheBinding pendingCacheBinding;

    private boolean cacheBound;

    /**
     * Reference to the audio cache service instance, set once the service is bound.
     */
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // From here until onStop, context menu actions and CacheSyncTask call the service
            // directly instead of sending it intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current file is set before mergeAndDelete runs on the activity-specific file,
            // and only then does the sync task start, so it reads the entries after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589553_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio589553.this;
            cacheSyncTask.execute();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    /**
     * Status text displayed in the track title view.
     */
    private String statusText;

    /**
     * Play/pause controls
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Time seek bar and time views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Tint colors for the controls; applyThemeColors in onCreate replaces both from the theme, and
     * onToolbarSwatchReady replaces them from the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Reference to the audio service instance
     */
    private AudioService audioService;

    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStop unbinds when either is set and clears both, and onStart binds only when both
     * are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel clear it, and it is
     * kept in the state bundle so onPrepareDialog fills the dialog again after recreation.
     */
    boolean showingTrackInfo;

    private boolean blinking = false;
    /**
     * Created when the activity is constructed on the main thread, so everything posted to it runs
     * there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index to auto play, taken from the launching Intent.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // From here on the service can be called directly; the rest of this method syncs the
            // UI and the playlist with it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If playlist exists then sync it with the audio service's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist as the active playlist
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // These run only when a playlist exists at bind time; otherwise refreshAdapter
                // handles them later. An explicit track index takes priority over playing track 0,
                // and both requests are cleared so each is tried once. As in refreshAdapter,
                // autoplay never interrupts playback: it only starts when the service is stopped,
                // or paused on another playlist.
                if (!audioService.isStopped() &&
                        !(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // Only try to play this once
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn again because getShuffleMode and getRepeatMode can fall
            // back to the service once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Makes the current time blink while the player is paused.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            // Show or hide the time to make it blink
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    /**
     * Refreshes the seek controls when playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself one second later only while the service is playing, so it stops by
        // itself on pause or stop; a position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Set current time
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating the time while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on devices that hasTelephony reports as phones;
            // setRingtone checks this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589553_activity_title);
    }

    /**
     * Return the activity type name for analytics.
     *
     * @return String to pass to analytics for an activity created by this module type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Return whether to automatically handle the status bar color for this activity or not.
     *
     * @return True for the base class to handle the status bar color, false for this activity
     * to handle it itself.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Tint the play back controls background with the swatch color
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Tint the foreground also
        applyThemeColors(toolbarColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, it continues to the storage
        // permission step; otherwise the pending request is cleared.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Execute pending request
                    if ((permissionCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(permissionCode, pendingTrackIndex);
                    }
                } else {
                    permissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The play branch hands over the playlist without checking that the service is
                    // on it, so pressing play takes the service over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.fenmetec.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 need two grants: the write-settings permission, checked here and asked
            // for through the system screen, then the storage permission, checked inside
            // setRingtoneWithPermission.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    // Share the item with this index
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildNowPlayingText returns the listening_to string around the
                            // item's text; when its length is 0 the app label is used instead.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppLabel.getLabel(Audio589553.this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {
                // Get the track info and then display it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // sees pendingTrackItem and starts the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 11: {
                // Download the track to the cache and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes come from IdGenerator, one for this PendingIntent and
                        // one for the load intent, so the two PendingIntents differ and neither
                        // replaces an earlier one with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        // Intent to play the item once it is downloaded
                        Intent playIntent = new Intent("com.fenmetec.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenmetec.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.fenmetec.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        // The playlist id and manager prefix travel with the play intent so the
                        // play can target this playlist when it runs after the download.
                        playIntent.putExtra("com.fenmetec.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589553_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.fenmetec.extra.TITLE", title);
                        }

                        // Intent to load the playlist if necessary
                        Intent loadIntent = Audio589553_PlaylistManager.createLoadIntent(this,
                                "Audio589553_playlist.json");
                        playIntent.putExtra("com.fenmetec.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // Request download from the cache service
                        if (autoPlayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same uri, autoplay flag and
                            // PendingIntent to start it.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenmetec.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenmetec.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenmetec.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenmetec.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(fromUri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenmetec.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
                                downloadIntent.putExtra("com.fenmetec.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel this download if the audio cache service is running
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play this item
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause this item if it is the current track of this playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop this item if it is the current track of this playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Reset the play position of the item
                if ((audioService != null) && (playlist != null)) {
                    // The current track of this playlist is also sought to 0 in the service; any
                    // other track only has its stored cache position reset, which needs the cache
                    // service bound. The list is redrawn only when a reset happened.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete this item's cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service, or a DELETE intent carrying the
                        // uri when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.fenmetec.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmetec.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589553_activity_title);

        // Inflate the music controls from the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A stub that yields no view is hidden so its space is not kept.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share paths pass it to AppLabel.getLabel for the
        // fallback text.
        if (appNameResId == -1) {
            appNameResId = AppLabel.getLabelId(this);
        }

        // Restore state saved by onSaveInstanceState()
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was running when the activity went away; trackInfoActive
            // then also becomes true so the reload below does not use the one-day limit.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from the launcher gives true; recreated after rotation
        // (savedInstanceState non-null) gives false; opened from a notification gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // The manager is idle, so this activity picks the source: an expandable playlist is loaded
        // from the saved file, otherwise it is built at once from the resource arrays.
        if (!Audio589553_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589553_track_types, R.array.Audio589553_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the playlist if it is older than one day
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? (24 * 60 * 60 * 1000L) : 0L);
            } else {
                // This id must match the one in expandPlaylist. isSamePlaylist comparisons with the
                // service's playlist rely on it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio589553/playlist_1028486_889520_589553";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(
                        this, R.array.Audio589553_track_files, R.array.Audio589553_track_titles,
                        R.array.Audio589553_track_descriptions, R.array.Audio589553_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Shows the list and, once the service is bound, runs any pending autoplay.
                refreshAdapter();
            }
        } else {
            // The manager is busy from an earlier instance; the flags are computed only on a first
            // pass, since on recreation the state bundle already restored them.
            final boolean firstPass = savedInstanceState == null;
            if (firstPass) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589553_track_types, R.array.Audio589553_track_files);
            }

            if (Audio589553_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
            // Until the manager's broadcast comes, the list shows the playlist that it holds.
            playlist = Audio589553_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        }

        // Give control of audio volume to the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The display rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    /**
                     * If the progress dialog is cancelled, then also cancel the
                     * task retrieving the track info.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed progress dialog, so the next showDialog
                        // builds it again and onPrepareDialog starts a new lookup. Without a
                        // running task cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can scroll back to it
                // through refreshAdapter.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                // Stop playback completely
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text: with a prepared service, the listening_to string around a title that
                // is not no_track, then a space and the uri when the current item is remote;
                // without one, the playlist's current item through buildNowPlayingText; when still
                // empty, the app label.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Get current title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, title);
                    }
                    // Append the media link if it can be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabel.getLabel(Audio589553.this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to track_has_no_title.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist from meta data
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // Album from meta data
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // Year from meta data
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info from meta data
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // Description from meta data
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out;
                                // scrolling before layout would have no content height to scroll
                                // in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get a status lookup unless their uri equals lastBadHtml, in
                    // which case empty stream info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Audio589553_ResultCallback receiver = new Audio589553_ResultCallback(this, audioItem);
                            ShoutcastStatusTask statusTask = new ShoutcastStatusTask(receiver);
                            metadataTask = statusTask;
                            statusTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Audio589553_TrackInfoLoadedCallback receiver = new Audio589553_TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(receiver, new Audio589553_TrackInfoFailedRunnable(this));
                            metadataTask = assetTask;
                            try {
                                String assetFilename = audioItem.uri;
                                String prefix = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens the uri as it is.
                                if (prefix != null && !"".equals(prefix)) {
                                    assetFilename = prefix + "/" + assetFilename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                // When the asset cannot be opened the lookup state is cleared and
                                // the info dialog is still shown, posted through the handler, with
                                // whatever the item itself holds.
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio589553_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HttpLookupTask lookupTask = new HttpLookupTask(receiver, new Audio589553_TrackInfoFailedRunnable(this));
                            metadataTask = lookupTask;
                            lookupTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up the progress dialog is removed; posting runs the
                    // removal after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Finally, reset permission variables
        permissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio589553_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than one day
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is restored in onCreate()
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get player type to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind with the audio player service so we can
        // update the UI according to the service's state.
        if (!serviceBound && !serviceBinding) {
            // The flag stops a second bindService while one is in progress. onStop unbinds and
            // resets it.
            serviceBinding = true;
            Intent intent = new Intent("com.fenmetec.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only when the connection arrives, so the cache service is bound
        // while it is false.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent in this
            // process through the same manager reach them.
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.fenmetec.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fenmetec.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fenmetec.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fenmetec.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Broadcasts from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.fenmetec.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.fenmetec.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.fenmetec.Audio589553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.fenmetec.Audio589553.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Brings the controls up to date at once; with the service not yet bound this shows the
        // stopped state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if the playlist manager hasn't saved it
        if (playlistExpandable && !Audio589553_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving broadcasts while the activity is not visible
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are going away, release the references
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons stay right.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * You must call this after the service is bound or it will always return false.
     *
     * @return true if the audio service is playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // Compares the active playlist with the service's through isSamePlaylist; false when
        // either one is missing.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param showPause true to show the pause button, false to show the play button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Only show pause if the audio service is playing this playlist
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given metadata url differs from the last one that failed.
     *
     * @param metadataUrlString to check
     * @return true if the url is not null and differs from the last bad one.
     */
    private boolean isNewHtml(String metadataUrlString) {
        // Example: lastBadHtml "u1" and uri "u1" give false; uri "u2" gives true; a null uri gives
        // false.
        return (metadataUrlString != null) && (!metadataUrlString.equals(lastBadHtml));
    }

    /**
     * Sets the shuffle mode of the active playlist and the service's playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the active playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save the mode so it can be reloaded
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator to reflect the selected shuffle mode.
     *
     * @param shuffleMode to indicate
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only applies the active tint; every other mode
        // resets the drawable and applies the inactive tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Update the repeat indicator to reflect the selected repeat mode.
     *
     * @param repeatMode to indicate
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share the repeat drawable and differ only by tint; ONE_TRACK switches
        // to the repeat-one drawable.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the active playlist through its field;
     * the mode is saved under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the audio service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the active playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);
        // Save the mode so it can be reloaded
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a quick second tap replaces the first message instead of queuing
        // behind it.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reused toast so a new message replaces the previous one.
     */
    private Toast toast = null;

    /**
     * Returns the analytics event name.
     *
     * @return String event name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the active and inactive colors and tints the playback controls with them.
     *
     * @param paletteColor color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int paletteColor) {
        // Example: paletteColor -1 with a toolbar_theme attribute takes the theme's primary text
        // color as active; a real color is used as it is. The inactive color is the theme's
        // secondary text color derived from the active one, or equal to the active one without
        // that attribute.
        if (paletteColor == -1) {
            final int toolbarThemeStyle = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
            }
        } else {
            activeColor = paletteColor;
        }

        inactiveColor = activeColor;
        final int toolbarThemeStyle = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeStyle), activeColor);
        }

        // Tint the play back controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Now playing text controls
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
        // milliseconds, so 86,400,000 allows one day.
        Intent loadIntent = new Intent("com.fenmetec.Audio589553.PlaylistManager.action.LOAD", null, this,
                Audio589553_PlaylistManager.class);
        loadIntent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589553_playlist.json");
        loadIntent.putExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Asks the playlist manager to save the active playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenmetec.Audio589553.PlaylistManager.action.SAVE", null, this,
                Audio589553_PlaylistManager.class);
        saveIntent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589553_playlist.json");
        // The playlist is registered with the manager before the service starts, so the save finds
        // it.
        Audio589553_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // An empty playlist with the fixed id and current modes becomes the manager's current one,
        // and the resource array ids tell the manager what to expand into it. The refresh progress
        // then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        Intent intent = new Intent("com.fenmetec.Audio589553.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589553_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio589553/playlist_1028486_889520_589553";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio589553_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589553_track_files);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589553_track_titles);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589553_track_descriptions);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589553_track_types);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589553_playlist.json");
        intent.putExtra("com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Syncs a newly loaded playlist with the audio service's playlist and hands it to the service.
     */
    private void mergeLoaded(Playlist loadedPlaylist) {
        // Both callers assign the loaded playlist to the field first, so isIdentical compares the
        // service's playlist with the loaded one. A playlist with another id returns without any
        // handover. Otherwise the service's current track is found in the loaded list: its index
        // is kept when the item there matches, else looked up by item, then by uri. Example:
        // service at index 3 on item X, X now at index 5, so the loaded current index becomes 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state so rows draw the right
                // overlay.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Sets or refreshes the list adapter and handles any pending auto play.
     */
    private void refreshAdapter() {
        // The adapter is created once and later only given the new playlist; the saved scroll
        // position is then restored. An explicit autoplay track wins over track 0, and both
        // requests are consumed only while the service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589553));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped, so play; paused on another playlist, so play; playing
                // anything or paused on this playlist, so skip. autoPlayTrack is cleared either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Audio service must be bound before this method is invoked.
     *
     * @param trackIndex of track to play
     */
    private void playTrackAt(int trackIndex) {
        // The index is set first so the service, given this playlist, starts from it. The adapter
        // lookup doubles as a bounds check: a null item sends nothing. Without a bound service the
        // play intent is also used to bind, and onServiceConnected refreshes the UI instead.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "T", artist "A", year "Y" gives "T (A, Y)"; only album "B" gives "T (B)";
        // no details gives "T". A remote item appends a space and its uri, and an item without a
        // title gives its uri alone. The result is wrapped in the listening_to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the ringtone once the storage permission is granted, asking for it if needed.
     */
    private void setRingtoneWithPermission(int code, int trackIndex) {
        // Storage permission missing: a rationale dialog may come first, and its OK requests it
        // with the code kept in permissionCode; otherwise it is requested straight away and
        // onRequestPermissionsResult continues. With the permission already held, the sound is set
        // at once and the pending values are cleared.
        permissionCode = code;
        pendingTrackIndex = trackIndex;
        // The menu code doubles as the permission request code, so onRequestPermissionsResult can
        // tell ringtone (1), notification (2) and alarm (3) apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio589553.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
                                        return;
                                    default:
                                        permissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }
        switch (code) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        // Records the pending request, then sends the user to the system screen for this package
        // with request code 50, which onActivityResult handles; cancelling at any point clears the
        // pending values.
        permissionCode = code;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmetec"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                permissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so each listener tells them apart by checking
        // for BUTTON_POSITIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for the ringtone type; only then does SetRingtoneService get the item, the
        // playlist folder and the type. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only notification and alarm sounds can be set.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmetec.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Fills in the track info fields from the item and its stream info.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // With stream info: the title gains two line breaks and the song title when the song title
        // is non-empty, and the status text lists online or offline (status non-zero is online),
        // current and unique listeners, peak, max and bitrate, one per line. Artist, album and
        // year are always blanked, so those sections hide; the description comes from the item.
        String shoutcastText;
        // Compared by reference with ShoutcastInfo.empty(), so only that exact instance counts as
        // no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // The lookup state is cleared at once; the dialog swap is posted to the handler, so it
        // runs on the main thread whichever thread called this.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A look-up has ended: none runs and none waits.
     */
    void resetTrackInfoState() {
        // Called when a lookup ends without showing the dialog through showTrackInfo, so a later
        // track info request starts cleanly.
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info fields hold a new track's info: the dialog shows it from the top.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * A new track's info gets a new dialog.
     */
    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog
        // and inflates a fresh view.
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a path that is checked on disk.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Shared by every instance and holds the shuffle and repeat modes; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmetec.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF, so the fallbacks to the playlist and then the service are
     * reached only when getPrefs returns null. An unknown saved name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat: the saved value, defaulting to SEQUENTIAL, decides unless getPrefs
        // returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListIndex() {
        // getPreferences() is private to this activity and is a different file from getPrefs(),
        // which holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist's playback state and current index are written into the same file as the list
     * position.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view becomes the progress layout; without it the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Show it once the options menu is created
            pending = true;
        }
        startProgressPending = pending;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service's state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, since onStop nulls it; without one nothing
        // is updated. When this playlist is playing the bar is enabled, filled from the service
        // and wired so a user drag seeks; otherwise every control is reset, the title shows
        // no_track and the list is redrawn.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title from the service replaces the shown text only when the view was
                    // dropped or the text is missing or no_track, so an error message stays
                    // visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act, so the setProgress calls from
                        // progressUpdater do not seek; the service seeks only while it plays this
                        // playlist, though the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Setting the time visible after stopping prevents a pause-then-stop from leaving it
        // hidden in mid-blink; nothing happens until the time view has been found.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
