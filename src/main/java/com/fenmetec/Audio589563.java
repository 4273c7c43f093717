/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar) and per-track actions such as setting a track as ringtone, notification or alarm
 * sound, sharing it, or showing its details. Tracks come straight from resource arrays, or, when
 * the track list can be expanded, from a playlist manager service that answers with local
 * broadcasts. onStart binds an audio playback service and a cache service and registers three
 * local receivers, and onStop undoes all of it. Playback commands go to the audio service as
 * startService intents, and its state broadcasts update the controls only while the service holds
 * a playlist that isSamePlaylist with this one. Shuffle and repeat modes are stored in shared
 * preferences and win over the playlist's own modes. The pending request fields carry a ringtone
 * request across the permission screens, and pendingItem with metadataTask carry a track-info
 * look-up across dialog 3 and a recreation.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for its own control buttons and as row click and row context menu
 * listener for PlaylistAdapter, so every user action lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio589563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * One file name shared by loadPlaylist, savePlaylist, expandPlaylist and the reload intent
     * given to the cache service, so all of them read and write the same saved playlist.
     */
    private static final String FILE_NAME_PLAYLIST = "Audio589563_playlist.json";
    /**
     * The three request types serve as pendingRequestType values and as the request codes passed
     * to requestPermissions, so onRequestPermissionsResult can tell which sound type to set; -1 in
     * pendingRequestType means no request is pending.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id to pick the action
     * and reads the row position from the item id. They share numbers with the request types
     * above, but the two sets are never compared with each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_KEEP_CACHED_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_TOP = 14;
    private static final int CONTEXT_MENU_STREAM_AND_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE_TOP = 16;
    private static final int CONTEXT_MENU_STOP_TOP = 17;
    private static final int CONTEXT_MENU_START_OVER_TOP = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;
    /**
     * Static, so a single checker is shared by every instance; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until audioConnection receives the binder and set to null again in onDestroy, so every
     * use is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Binding with BIND_AUTO_CREATE in onStart or playTrackAt ends here; the connection reconciles
     * this list's playlist with whatever the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() can give null, which is why the
            // steps below check audioService again before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // Run before the playlist is reconciled, so the seek bar reflects the service as it
            // stands; if the service holds another playlist the bar is disabled and reset.
            updateSeekBar();
            if (audioService != null) {
                // A paused track from this playlist is shown by blinking the current time, the
                // same as a Paused broadcast does.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // The service doesn't need to start a playlist unless we have a playlist.
            if (playlist != null) {
                // A service with no playlist, or an empty one, takes ours with a zero resume
                // position and auto resume off, so nothing restarts by itself.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                        // We will set the playlist on the service.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {

                        // The playlists match, so take over the service's playlist.
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter with the new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit "AutoPlayTrack" extra takes precedence over the first-launch
                    // start of track 0. Both are consumed here so a later reconnect does not start
                    // playback again. As in refreshAdapter, autoplay never interrupts playback: it
                    // only starts when the service is stopped, or paused on another playlist.
                    if (!audioService.isStopped() &&
                            !(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // The service is busy (playing, or paused on this playlist), so both
                        // pending autoplay requests are dropped rather than left for a later
                        // reconnect.
                        autoPlayTrack = -1;
                        initialLoad = false;
                    }
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        initialLoad = false;
                    } else {
                        // initialLoad is true only on a fresh launch not opened from a
                        // notification, so track 0 starts once per launch at most.
                        if (initialLoad) {
                            playTrackAt(0);
                            initialLoad = false;
                        }
                    }
                }
            }

            // Icons are refreshed here because the resolve methods can fall back to the service's
            // modes, which are only known once it is bound.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection: the service comes from a reference held
            // by the ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Sets the shared cache file first, then passes this activity's own cache file name to
            // mergeAndDelete, before the sync task starts reading cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589563_cache.dat");
            // A new sync task runs on each connection; activity must be set before execute because
            // doInBackground reads all its state through that field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio589563.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheBinding along with the flag; cacheService itself keeps its last
            // reference.
            cacheBinding = null;
        }
    };
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once through
     * AppLabel.getLabelId.
     */
    int appNameResId = -1;
    /**
     * These fields are what dialog 2 displays; they are filled by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured on save and replayed by a posted scrollTo
     * once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running look-up for dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared when info is shown.
     */
    MetadataTask metadataTask;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so after
     * recreation onCreate counts it as a showing dialog.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewBadHtml; a live stream whose URI equals it skips the status look-up. It is
     * restored from and saved to instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up; OK or cancel clears it, and onCreate uses it to load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Computed once in onCreate and consumed by whichever of audioConnection or refreshAdapter
     * first sees both a playlist and a bound service.
     */
    private boolean initialLoad;
    /**
     * Decides whether the refresh menu item is kept; it is set whenever the playlist has
     * expandable tracks and survives recreation.
     */
    private boolean needsRefresh;
    /**
     * Records that a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it as soon as the menu is built.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the write-settings
     * screen and the storage permission prompt; both go back to -1 when the request ends in any
     * way.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over initialLoad and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays contain expandable tracks; it decides whether the playlist
     * goes through the manager and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * activeColor tints the main controls and enabled mode icons; inactiveColor tints disabled
     * mode icons. applyToolbarTheme replaces both.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    private Toast toast = null;
    /**
     * Feature switches for the context menu and the share action; each action checks its flag
     * again when selected.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, showShareAction = true;
    private SeekBar progressBar;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still in progress;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Toggles visibility of the current time while a track of this playlist is paused;
     * resetBlinkTimer stops it and leaves the time visible.
     */
    private BlinkHelper blinkTimer;
    private CacheBinding cacheBinding;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from podcast preferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is
     * compared with the no_track string to decide whether a title can be replaced, and it is saved
     * across recreation.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created and filled in onPrepareDialog; onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;

    /**
     * The blink runnable flips blinkVisible on every tick: starting from false, the first tick
     * hides the time, the next shows it, and so on.
     */
    public Audio589563() {
        blinkTimer = new BlinkHelper(new Runnable() {

            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * the core is "Song (A, 1999)"; a remote item then gets a space and its URI appended. With no
     * title the URI alone is used, and with neither the listening_to format gets an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Each part is added only when present, with ", " between parts, so the brackets
                // never start or end with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String musicInfo = title + " (";
                    if (hasArtist) {
                        musicInfo += artist;
                        if (hasAlbum) {
                            musicInfo += ", " + album;
                        }
                        if (hasYear) {
                            musicInfo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            musicInfo += album;
                            if (hasYear) {
                                musicInfo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                musicInfo += year;
                            }
                        }
                    }

                    musicInfo += ")";

                    title = musicInfo;
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listening = title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listening = audioItem.uri;
                }
            }
        }
        // Every branch ends in the listening_to format, so the result wraps even an empty value.
        return getString(R.string.listening_to, listening);
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition < 0)
            return;

        playTrackAt(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Without a playlist or with an index outside it, no items are added and the menu stays
        // empty.
        if ((playlist == null) || (playlist.isValidIndex(adapterPosition) == false))
            return;

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            // Each item uses the action as group id and the row position as item id, which
            // onContextItemSelected reads back.
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item appears only on devices with a phone radio, matching the check in
        // startSetRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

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
        // Delegates to the shared checker with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            // With write-settings access granted, a pending request moves on to the storage
            // permission step; without it the pending request is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {

            // Play is ignored until the service is bound. Our playlist is handed over first, so
            // the TRACK_INDEX extra refers to it; the index is the playlist's current one, or 0
            // without a playlist.
            if (audioService != null) {
                // Assign the active playlist on the service
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio589563.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                Audio589563.this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }
        // Pause and stop are sent as service intents and, like play, do nothing while the service
        // is unbound.
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio589563.this, audioService.getClass());
                Audio589563.this.startService(intent);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio589563.this, audioService.getClass());
                Audio589563.this.startService(intent);
            }
            return;
        }
        if (viewId == R.id.prev) {

            // While the service plays this playlist, previous is a rewind command to it; otherwise
            // only the local playlist cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, Audio589563.this, audioService.getClass());
                Audio589563.this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio589563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        if (viewId == R.id.next) {

            // Mirrors previous: skip on the service, or a manual advance of the local cursor.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, Audio589563.this, audioService.getClass());
                Audio589563.this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio589563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = resolveShuffleMode();
            // Toggle: SEQUENTIAL becomes SHUFFLE and every other mode becomes SEQUENTIAL, each
            // with its own toast.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = resolveRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item not
        // created there, which goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // For the three sound types, the order is write-settings access first, then the
            // storage permission, then SetRingtoneService; a missing step sends the user to grant
            // it with the request kept pending.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsWithPermission(RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsWithPermission(NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsWithPermission(ALARM_PERMISSION, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // The text comes from buildListeningText, with the app name as fallback, and is
                // sent as a plain-text ACTION_SEND; an empty row or a missing playlist gets a
                // toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String listening = buildListeningText(audioItem);

                            if (listening.length() == 0) {
                                String appName = AppLabel.getLabel(this, appNameResId);
                                listening = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(Audio589563.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio589563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // dialog 3 starts the look-up from pendingItem.
                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            // Download first, then play. The PLAY intent is wrapped in a PendingIntent for the
            // cache service to fire once the file is cached. It carries the playlist id, the
            // manager prefix, an optional title, and a second PendingIntent that reloads this
            // playlist from FILE_NAME_PLAYLIST.
            case CONTEXT_MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams can be cached.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each of the two PendingIntents gets its own request code from
                        // IdGenerator.next(), so the platform does not return an existing
                        // PendingIntent for an equal intent.
                        int streamRequestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.fenmetec.audio.action.PLAY", null, Audio589563.this, AudioService.class);
                        intent.putExtra("com.fenmetec.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            intent.putExtra("com.fenmetec.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.fenmetec.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589563_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.fenmetec.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio589563_PlaylistManager.createLoadIntent(Audio589563.this,
                                FILE_NAME_PLAYLIST);
                        intent.putExtra("com.fenmetec.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio589563.this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio589563.this, streamRequestCode,
                                intent, 0);

                        if (autoPlayIntent != null) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the URI, the autoplay flag
                            // and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.fenmetec.AudioCache.action.DOWNLOAD", null,
                                        Audio589563.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenmetec.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmetec.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenmetec.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio589563.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;
            case CONTEXT_MENU_KEEP_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Unlike cache-and-play, this downloads with no play intent attached.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenmetec.AudioCache.action.DOWNLOAD", null,
                                    Audio589563.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmetec.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmetec.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion uses the bound service, or a DELETE intent with the URI when
                        // unbound.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenmetec.AudioCache.action.DELETE", null,
                                    Audio589563.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmetec.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_START_TOP:
            case CONTEXT_MENU_STREAM_AND_PLAY:
                // Both actions start the row's track through playTrackAt, the same as a row click.
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_START_OVER_TOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    // The track counts as current only when the service plays this playlist and
                    // the position is the playlist's current index.
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    // For the current track the service seeks to 0 with resume cleared, and the
                    // stored cache position is reset as well. For any other track only the stored
                    // cache position is reset, which needs a bound cache service. Rows are redrawn
                    // when either path ran.
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PAUSE_TOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    // Pause and stop act only on the track the service is currently on; selecting
                    // them for another row does nothing.
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio589563.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_TOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio589563.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports handled, even when its feature flag turned the action into a
        // no-op.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local broadcasts from the services and the playlist manager are delivered through this
        // manager, registered in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589563_activity_title);

        // Inflate the music controls view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID as inflated id lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View resultView = controlsStub.inflate();
            if (resultView == null) {
                // The view never got inflated, so hide the stub.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageView = (ImageButton) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabel.getLabelId(this);
        }

        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // A restored pendingItem means a look-up was in progress, so it counts as a showing
            // dialog for the playlist load below.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 (none); fromNotification suppresses the first-launch
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        initialLoad = ((savedInstanceState == null) && !fromNotification);

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file (the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast),
        // while a plain one is built at once from the resource arrays.
        if (!Audio589563_PlaylistManager.isLoading(this)) {
            // We should refresh the playlist if it has expandable tracks.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589563_track_types,
                    R.array.Audio589563_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // A max age of 0 is used while track info is being shown.
                loadPlaylist(showingTrackInfo || showingDialog ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets this same literal id, so playlists built either way compare
                // by the same id.
                builder.id = "Audio589563/playlist_1028486_889520_589563";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
                        R.array.Audio589563_track_files,
                        R.array.Audio589563_track_titles,
                        R.array.Audio589563_track_descriptions,
                        R.array.Audio589563_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the resolve methods, so stored preferences win over the resource
                // defaults.
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With a load already running, a restored activity keeps its saved flags and only a
            // fresh launch recomputes them.
            if ((savedInstanceState == null)) {
                // We should refresh the playlist if it has expandable tracks.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589563_track_types,
                        R.array.Audio589563_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio589563_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
            // Until the manager's broadcast comes, the list shows the playlist that it holds.
            playlist = Audio589563_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the progress dialog shown during a look-up;
        // any other id goes to the base class.
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio589563.this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, forgets the pending item and removes the
                        // dialog, so the next showDialog(3) builds a new one; with no task running
                        // the cancel does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed when share is
        // turned off.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs refreshing; its reference lets
        // startRefreshSpinner put a progress view on it, and a spinner requested earlier starts
        // now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running look-up is cancelled so it does not report back to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                // Stop from the options menu is sent only when bound but reports handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio589563.this, audioService.getClass());
                    Audio589563.this.startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items report handled only when a playlist exists; otherwise the selection
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listening = "";

                // A prepared service's now-playing text is preferred, unless it is the no_track
                // placeholder; a remote current item then gets its URI appended.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            listening = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (listening.length() > 0) {
                                listening += " ";
                            }
                            listening += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    String appName = AppLabel.getLabel(this, appNameResId);
                    listening = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because the expanded list goes
                // through refreshAdapter, which restores it.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row so refreshAdapter can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of artist, album, year, station status and description shows its heading,
                // divider and text only when the value is non-empty, and hides all three
                // otherwise; the title always shows, with a placeholder when empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted because the text has just been set and
                                    // the view has not been laid out yet.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Files and assets have their tags read; live streams instead get a station
                    // status look-up.
                    if (!item.type.isLiveStream()) {

                        pendingItem = item;

                        TrackInfoLoadedCallback metadataListener = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            metadataTask = new AssetMetadataTask(metadataListener, new TrackInfoFailedRunnable(this));
                            try {
                                // Asset names are taken relative to the playlist folder: folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                String name = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    name = audioFolder + "/" + name;
                                }
                                ((AssetMetadataTask) metadataTask).execute(getAssets().openFd(name));
                            } catch (IOException exception) {
                                // If the asset cannot be opened, the pending state is cleared, the
                                // progress dialog is removed and the track's own info is shown, so
                                // nothing is left waiting.
                                exception.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are looked up by URI on the HTTP task; both tasks
                            // report to the same callback and failure runnable.
                            metadataTask = new HttpLookupTask(metadataListener, new TrackInfoFailedRunnable(this));
                            ((HttpLookupTask) metadataTask).execute(item.uri);
                        }
                    } else {

                        // A status look-up runs only when the URI is non-null and differs from
                        // lastBadHtml; otherwise the info is shown at once with empty station
                        // status.
                        if (isNewBadHtml(item.uri)) {

                            pendingItem = item;

                            ShoutcastStatusTask statusTask = new ShoutcastStatusTask(new ResultCallback(this, item));
                            metadataTask = statusTask;
                            statusTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed through a post
                    // rather than from inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subItem = modeItem.getSubMenu();
            if (subItem != null) {
                // Checks the radio item that matches the current shuffle mode.
                Playlist.ShuffleMode currentMode = resolveShuffleMode();
                int menuId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem currentItem = subItem.findItem(menuId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subItem = modeItem.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode currentMode = resolveRepeatMode();
                // OFF is the fallback, so any mode other than ONE_TRACK or ALL_TRACKS marks the
                // off item.
                int menuId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = subItem.findItem(menuId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the request type given to requestPermissions; a grant continues with
        // the track saved in pendingTrackIndex.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, SAVED reloads the file accepting files up to one day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio589563_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The look-up item is parcelled so onCreate can count dialog 3 as still showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds the audio service; bindRequested keeps a second start from
        // binding again before the connection arrives.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.fenmetec.audio.action.START", null, Audio589563.this, AudioService.class);
            intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are created and registered once per start, since onStop unregisters
        // them and sets the fields back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmetec.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmetec.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmetec.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmetec.broadcast.ERROR");
            // The default category is added to match the broadcast intents sent by the services.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmetec.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmetec.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmetec.Audio589563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service state is already known.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio589563_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is included so a bind whose connection has not arrived yet is also
        // released.
        if (audioBound || bindRequested) {
            Audio589563.this.unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are forgotten so the next start looks them up again; clearing
        // progressBar also ends the progressUpdater chain.
        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorAccent) {
        // -1 means no swatch color; the control bar then keeps its background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int color) {
        // With -1 the active color comes from the toolbar theme's primary text; if there is no
        // theme, the previous activeColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // set the tint for the actual mode later.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private void setRingtoneWithPermission(int requestType, int position) {
        // The request is recorded first, because the permission result and the rationale dialog
        // only read it back from these fields.
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // When a rationale is due, a confirm dialog asks first: OK requests the permission
            // under the pending type, any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio589563.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once, with the request type
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Already granted: the matching sound type is set straight away and the pending
            // request is cleared.
            switch (requestType) {
                case RINGTONE_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startSetRingtone(int position, int type) {
        // Checks, in order, mounted external storage, a playlist, a valid index, a non-live item,
        // and a phone radio for ringtones; the first failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type, and reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenmetec.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio589563.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio589563.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio589563.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio589563.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int stringId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenmetec.Audio589563.PlaylistManager.action.LOAD", null, this, Audio589563_PlaylistManager.class);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings check always passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices
        // without a phone radio, gives false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmetec.Audio589563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589563_PlaylistManager.class);
        // An empty playlist with the same id and modes is set as the manager's current playlist
        // before EXPAND starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio589563/playlist_1028486_889520_589563";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio589563_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets resource array ids rather than data, the file name, and a request to
        // save after expanding, which is why PLAYLIST_EXPANDED does not save again.
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589563_track_files);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589563_track_titles);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589563_track_descriptions);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589563_track_types);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        boolean delay;
        // Without a refresh menu item yet, the request is remembered and onCreateOptionsMenu
        // starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delay = false;
        } else {
            delay = true;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon; the pending-start flag
            // is cleared too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;

    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps one adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589563));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, or row 0.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Autoplay from the intent, or a first-launch start of track 0, plays only when the
            // service is stopped, or paused on another playlist; in either case the request is
            // consumed.
            if (autoPlayTrack >= 0) {
                boolean playNewTrack = false;
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()) {
                    playNewTrack = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playNewTrack = true;
                    }
                }
                if (playNewTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialLoad = false;
            } else if (initialLoad) {
                boolean playNewTrack = false;
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()) {
                    playNewTrack = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playNewTrack = true;
                    }
                }
                if (playNewTrack) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    private Playlist.RepeatMode resolveRepeatMode() {

        // A stored preference always wins. Because loadRepeatMode returns a default name whenever
        // preferences exist, the playlist, service and OFF fallbacks apply only when getPrefs
        // returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }  else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named private file, apart from the activity preferences used for list
        // position.
        return getSharedPreferences("com.fenmetec.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }  else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same as loadRepeatMode: the default is SEQUENTIAL and an unknown stored name throws.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences; 0 is the default when nothing was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * The first fully visible row is stored, with NO_POSITION (none fully visible) stored as 0.
     * restoreListPosition reads only "listIndex"; the other two keys are written but not read
     * here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Example: with row 4 as the first fully visible row, 4 is stored; if no row is fully
            // visible, 0 is stored.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the playlist manager, registered from onStart to onStop.
            String action = intent.getAction();
            if ("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist field is replaced, so it compares
                // the service's playlist with the old one.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist importedPlaylist = Audio589563_PlaylistManager.getCurrentPlaylist();
                if (importedPlaylist != null) {
                    // The manager's playlist replaces ours and takes the stored modes, so a saved
                    // file cannot override the user's shuffle or repeat choice.
                    playlist = importedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new playlist is synced with the service's current index and state before
                    // the list is redrawn, so the right row is highlighted.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // A loaded playlist is saved again at once through the manager.
                    savePlaylist();

                    // The service takes the new playlist only if it had none or held the same one;
                    // a service playing something else is left alone.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }

                return;
            }
            if ("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // We have a playlist that was never saved, so expand it.
                expandPlaylist();
                return;
            }
            // Handled like a load, but without saving (expandPlaylist asked the manager to save)
            // and with the spinner always stopped, even if the manager holds no playlist.
            if ("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expandedPlaylist = Audio589563_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if ("com.fenmetec.Audio589563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.fenmetec.Audio589563.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String rawStatus = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmetec.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmetec.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback broadcasts are ignored unless the service plays this playlist, so another
            // list's playback does not change this screen.
            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.fenmetec.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String rawState = intent.getStringExtra("com.fenmetec.extra.STATE");
                intent.getIntExtra("com.fenmetec.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; valueOf turns it back into a PlaybackState.
                state = AudioService.PlaybackState.valueOf(rawState);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinkTimer();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-reads the seek bar, which restarts the once-per-second
                        // progress updates.
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetBlinkTimer();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // Stopped resets progress and time, shows play, stops the blink and clears
                        // a real title while leaving the no_track placeholder.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlinkTimer();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change because they show per-track playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmetec.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; the position is
                // shown as progress and as formatted time.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.fenmetec.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.fenmetec.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text while the
                // service is stopped becomes empty, unless the placeholder is showing.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.fenmetec.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmetec.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String message = intent.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache index in line with the files on disk and with the service. It clears
     * availability when a file is gone, restores it or resets to NONE for DOWNLOADED entries,
     * requeues QUEUED items when auto caching is on, and marks stale PLAYING or STREAMING
     * entries as STOPPED. The loop checks isCancelled on each track so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; all playlist and service state is read through
         * it.
         */
        Audio589563 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads the activity's fields directly; the loop then
            // reads the playlist again through activity.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, currentItem is AudioItem.empty();
                    // isCurrent only matters when combined with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked available whose file is missing, or with caching
                                // turned off, becomes unavailable. A DOWNLOADED entry
                                // not marked available becomes available if its file exists;
                                // otherwise it falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto caching on, a queued entry is downloaded again when it
                                // is downloadable and not a live stream.
                                if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file availability is reconciled; queued
                    // and playback statuses are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file still exists with caching on needs no
                                // change; only changed entries set changed.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    // An entry that is neither cached nor DOWNLOADED is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // Null or empty paths count as missing; the path is resolved to a file through the cache
        // service.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenmetec.Audio589563.PlaylistManager.action.SAVE", null,
                Audio589563.this, Audio589563_PlaylistManager.class);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        // The manager's current playlist is set before SAVE is sent, so the manager saves this
        // playlist.
        Audio589563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateSeekBar() {
        // Looked up on each call, since onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            // The bar is enabled only while the service plays this playlist.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration in the service's units, so progress
                    // values from the service map onto it directly.
                    progressBar.setMax(audioService.getDuration());
                    // A title is filled in only when none is set or the placeholder is showing, so
                    // a message already on screen is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String curTimeText;
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means an unknown position or duration, shown as 0:00.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        curTimeText = TimeFormat.format(seekPosition);
                    } else {
                        progressBar.setProgress(0);
                        curTimeText = "0:00";
                    }
                    setCurrentTime(curTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // While playing, progressUpdater is posted for one second later and then
                    // reposts itself.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }


                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the bar is disabled and reset, the title shows the
                // placeholder and the rows are redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetBlinkTimer() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts false, so the first blink tick hides the current time.
     */
    private boolean blinkVisible = false;

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The chain ends once the service stops playing or the service or seek bar reference
            // is cleared.
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition =  audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this activity has a playlist, and isSamePlaylist
        // matches the two.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the given playlist in line with the service's playlist and hands it to the service.
    private void updateServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist takes the new one straight away, with no index sync.
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist is not identical to the current field but describes
                // the same playlist, the service's current track is located in the new one; a
                // different playlist leaves the service unchanged.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the item is searched by identity, then by URI. Example:
                    // service index 3 with another item there, and the current item found at 5,
                    // gives 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows show the service's state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (shuffle) {
                // SEQUENTIAL restores the default icon with the inactive tint; SHUFFLE keeps the
                // icon and takes the active tint.
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            // Our playlist always takes the mode and is reshuffled when turning shuffle on.
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder says it does not
                // already match ours, so the two orders stay in step.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        // The mode is stored so resolveShuffleMode returns it on later launches.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Options menu calls pass null, so only button toggles show a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (repeat) {
                // OFF uses the plain icon with the inactive tint, ALL_TRACKS the plain icon with
                // the active tint, and ONE_TRACK the single-track icon with the active tint.
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service gets the mode directly, not through its playlist, and the stored preference
        // keeps it for later launches.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A look-up has ended: none runs and none waits.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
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
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The look-up state is cleared at once; the UI work is posted because callers can run off
        // the main thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String audioInfo;
                    String shoutcastText = "";

                    // Station status counts only when it is not the shared empty instance. The
                    // title then becomes the track title, two line breaks and the current song,
                    // e.g. "Radio" and "Song" give "Radio", a blank line, "Song".
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        audioInfo = shoutcastInfo.getSongTitle();
                        if (audioInfo.length() > 0) {
                            audioInfo = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            audioInfo = audioItem.title;
                        }
                        // Any nonzero status counts as online.
                        shoutcastText += (shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        shoutcastText += lineSep;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastText += lineSep;
                        shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcastText += lineSep;
                        shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastText += lineSep;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        audioInfo = audioItem.title;
                    }
                    // Artist, album and year are cleared, so dialog 2 hides those groups.
                    trackInfoTitle = audioInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown with the new fields; onPrepareDialog fills its views.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String htmlUrl) {
        boolean isNewBadHtml = false;

        if (htmlUrl != null) {
            // A null URL is never new; any other URL is new unless it equals lastBadHtml.
            if (!htmlUrl.equals(lastBadHtml)) {
                isNewBadHtml = true;
            }
        }
        return isNewBadHtml;
    }

    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                Audio589563.this);
        // One listener serves both buttons, so callers tell OK from Cancel by the which argument.
        builder.setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows.
        boolean playable = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playable)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void requestWriteSettingsWithPermission(final int requestType, final int position) {
        // The request is kept while the user visits the system screen; onActivityResult picks it
        // up under request code 50.
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package; any
                                // other button or a cancel drops the request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmetec"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // One Toast is reused, so a new message replaces the shown text instead of queueing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and title checks
        // still see the latest text.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index changes first, so the list and the PLAY intent agree on
            // the track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; when it is null, nothing is played and only the
        // index changed.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Assign the active playlist on the service
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio589563.this, audioService.getClass());
                intent.putExtra("com.fenmetec.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is looked up again on the next setTrackTitle.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind, and the
                // connection then updates the controls; otherwise the seek bar is refreshed at
                // once.
                if (audioBound == false) {
                    bindRequested = true;
                    Audio589563.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
}
