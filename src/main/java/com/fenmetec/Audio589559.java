package com.fenmetec;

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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener that refreshList passes to PlaylistAdapter, so row taps arrive in onItemClick and row
 * menus are built in onCreateItemContextMenu.
 */
public class Audio589559 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Group ids 11 to 19 select cases of onContextItemSelected; groups 1 to 4 and 6, added by
     * onCreateItemContextMenu, are written as literals there, so new ids must not clash with those
     * values.
     */
    private static final int CONTEXT_MENU_ADD_TO_QUEUE_GROUP = 11;
    private static final int CONTEXT_MENU_CACHE_GROUP = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_QUEUE_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_NOW_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_CANCEL_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP = 19;
    /**
     * Ids for the managed dialogs: showing DIALOG_PROGRESS makes onPrepareDialog start a metadata
     * look-up for pendingItem, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the runtime permission codes 1 to 3, which are the ringtone types themselves.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Maximum playlist age in milliseconds passed to loadPlaylist: 24 hours. onCreate and onRestart
     * use it when no track info dialog is involved.
     */
    private static final long PLAYLIST_CACHE_TIMEOUT = DateUtils.DAY_IN_MILLIS;
    /**
     * Zero maximum age for loadPlaylist, used by onCreate when the track info dialog was showing
     * or a look-up was still pending at the last save.
     */
    private static final long PLAYLIST_FRESH_TIMEOUT = 0L;

    private static boolean featureEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on every cache service connection and cancelled in onStop; onPostExecute checks
     * isCancelled before touching the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, written by showTrackInfo, saved under the TrackInfo keys in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt with the same
     * text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up; onPrepareDialog reads it when the progress dialog opens,
     * and if it is still set in onSaveInstanceState, onCreate treats the look-up as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running look-up task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Stream address compared by hasNewHtml: onPrepareDialog skips the status request for a live
     * stream whose address equals it. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; onServiceConnected or
     * refreshList, whichever first finds both playlist and service, clears it, so track 0 is
     * started at most once.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * shows it then. It is saved with the instance state.
     */
    private boolean progressStarted;
    /**
     * Decides whether the options menu keeps its refresh item; set when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheMetadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks the id up; the share text falls back to this label when no track
     * text is available.
     */
    int appLabelId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or the settings screen is open; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so quick mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
     * so onStart does not bind twice and onStop unbinds even when onServiceConnected has not run
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries and the toolbar share action; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking time text, flipped by the blinker runnable.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, -1 when absent; onServiceConnected
     * or refreshList, whichever finds both playlist and service, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service; on connect it syncs the controls, decides which playlist
     * object the activity and the service share, and may start playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist merge below, so the controls first reflect whatever the
            // service is doing right now.
            updateTrackUi();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            // Nothing is synced or started until a playlist exists; refreshList repeats the
            // autoplay decision once the playlist arrives.
            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance, so the list shows the service's own current index and
                    // order, and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one gets this playlist; a service
                    // playing a different, non-empty playlist keeps it untouched.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launch intent takes precedence over the generic start at
                // track 0. Both flags are cleared so playback starts at most once. When the
                // playlist is still null here, refreshList does the same later, once the playlist
                // arrives. As there, autoplay never interrupts playback: it only starts when the
                // service is stopped, or paused on another playlist.
                if (!audioService.isStopped() &&
                        !(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            // Indicators are refreshed last because the playlist may just have been replaced by
            // the service's copy.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and starts one CacheSyncTask per connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is set to the shared cache file and given the activity-specific
            // file name through mergeAndDelete before the sync task starts reading its entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589559_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio589559.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMetadataTask = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each call shows the view when titleVisible is true and then flips the flag:
                // starting from false, successive calls make it invisible, visible, invisible, and
                // so on.
                currentTimeView.setVisibility(titleVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the playback position once per second while the service is playing; it re-posts itself
     * on the seek bar and stops re-posting once isPlaying is false, after which updateTrackUi or a
     * Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service knows no position; the text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, no album, artist Band, year 1999
     * gives Song (Band, 1999); a remote item then gets a space and its uri appended. Without a
     * title only the uri is used, and with neither an empty string goes into listening_to.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                track = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                if (showAlbum || showArtist || showYear) {
                    track += " (";
                    if (showAlbum) {
                        track += album;
                        if (showArtist) {
                            track += ", " + artist;
                        }
                        if (showYear) {
                            track += ", " + year;
                        }
                    } else if (showArtist) {
                        track += artist;
                        if (showYear) {
                            track += ", " + year;
                        }
                    } else if (showYear) {
                        track += year;
                    }
                    track += ")";
                }

                // Remote items also share their address
                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
            } else {
                String fileName = audioItem.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    track = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Saves the ringtone type and track index first, because the permission answer arrives later
     * in onRequestPermissionsResult or through the rationale dialog, and both read these fields.
     * The ringtone type doubles as the permission request code, so the answer tells which sound to
     * set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs access to the external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again when
                // the user accepts it
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Audio589559.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //No button clicked
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Cancelled
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelClickListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Returns with the pending fields still set, so the permission result can finish the
            // job.
            return;
        }

        // Maps the menu's type numbers to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value sets nothing but still clears the
        // pending fields below.
        switch (ringtoneType) {
            default:
                break;
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * the saved copy may have; the outcome comes back through the broadcasts
     * PlaylistManagerReceiver listens for, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.fenmetec.Audio589559.PlaylistManager.action.LOAD", null, this,
                Audio589559_PlaylistManager.class);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589559_playlist.json");
        intent.putExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as item id and its action as group id, which
     * onContextItemSelected switches on. Nothing is added without a playlist or for an invalid
     * position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            boolean validItem = playlist.isValidIndex(position);
            if (validItem) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6, track info, is added only when the item could be read; the header
                    // then shows the item's title.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs isCellularNetwork, which is true when there is no
                // TelephonyManager or its phone type is not PHONE_TYPE_NONE.
                if (ringtoneMenuEnabled && isCellularNetwork()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and asks it, by intent with the
                    // service's play action, to start the playlist's current index, or 0 without a
                    // playlist, as player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent backgroundIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    backgroundIntent.putExtra("com.fenmetec.extra.TRACK_INDEX", currentTrack);
                    backgroundIntent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                    startService(backgroundIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent backgroundIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(backgroundIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent backgroundIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(backgroundIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next talk to the service only while it plays this playlist;
                // otherwise they just move the list's own current index and redraw, and without a
                // playlist they show an error toast.
                if (isPlayingCurrentPlaylist()) {
                    Intent backgroundIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(backgroundIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent backgroundIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(backgroundIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button toggles between
                // SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ((shuffleMode  == Playlist.ShuffleMode.SEQUENTIAL)) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service's playlist is this screen's playlist according to isSamePlaylist;
     * service state is shown on this screen only when it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; an id of -1 belongs to
        // no track and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audioItem;

        int groupId = item.getGroupId();
        switch (groupId) {
            // pendingItem has to be set before showDialog, because onPrepareDialog for
            // DIALOG_PROGRESS reads it to start the look-up.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // From API level M on, writing settings needs a separate grant: without it the
            // settings screen is opened first and onActivityResult resumes; the storage permission
            // is checked afterwards in setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackLabel = formatTrackLabel(audioItem);

                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appLabelId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download whose completion starts playback: a PLAY intent for this track,
            // wrapped in a PendingIntent, travels with the download request, together with a
            // second PendingIntent that reloads the playlist file.
            case CONTEXT_MENU_ADD_TO_QUEUE_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with equal codes and equal intents, PendingIntent.getService would
                        // return the same one.
                        int activityRequestCode = IdGenerator.next();

                        Playlist playlistSnapshot = playlist;
                        String itemTitle = track.title;

                        intent = new Intent("com.fenmetec.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
                        if (playlistSnapshot != null) {
                            intent.putExtra("com.fenmetec.extra.PLAYLIST_ID",
                                    playlistSnapshot.id);
                        }
                        intent.putExtra("com.fenmetec.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589559_PlaylistManager.getPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            intent.putExtra("com.fenmetec.extra.TITLE", itemTitle);
                        }

                        // Lets the audio service reload the playlist if it is not running
                        Intent playlistIntent =
                                Audio589559_PlaylistManager.createLoadIntent(this,
                                        "Audio589559_playlist.json");
                        PendingIntent playlistPendingIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(), playlistIntent, 0);
                        intent.putExtra("com.fenmetec.extra.PLAYLIST_LOAD_INTENT",
                                playlistPendingIntent);

                        // Playback starts once the file has been downloaded
                        PendingIntent playIntent =
                                PendingIntent.getService(this,
                                        activityRequestCode, intent, 0);
                        if (playIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent carrying the uri, the autoplay
                            // flag and the play intent.
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                        track.uri,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                intent = new Intent("com.fenmetec.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.fenmetec.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.fenmetec.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.fenmetec.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false; live streams and items that are not downloadable are skipped.
            case CONTEXT_MENU_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            intent = new Intent("com.fenmetec.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmetec.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.fenmetec.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_REMOVE_FROM_QUEUE_GROUP:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_PLAY_NOW_GROUP:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist, and both clear the resume position and auto-resume first.
            case CONTEXT_MENU_PAUSE_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (playingTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (playingTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved resume position to 0; for the track now playing the service also
            // seeks to 0. The list is redrawn only if something was reset.
            case CONTEXT_MENU_CANCEL_GROUP:
                boolean changed = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (playingTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case CONTEXT_MENU_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent("com.fenmetec.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmetec.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Preferences win: loadShuffleMode returns SEQUENTIAL when nothing was saved and null only
     * when getPrefs gives null, so the playlist and service fallbacks apply only then. Example:
     * with no saved key, a playlist whose shuffleMode is SHUFFLE still reports SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and the service's playlist, shuffles when turning it on,
     * tints the indicator, commits the choice to preferences and shows text as a toast when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled only when hasSameOrder reports an order
                    // different from the local list's; without a local playlist it is shuffled
                    // unconditionally.
                    boolean needToShuffle = true;
                    if (playlist != null) {
                        needToShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                    }
                    if (needToShuffle) {
                        audioServicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update prefs for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as getShuffleMode: saved preference defaulting to OFF, then the playlist, then
     * the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; both
     * change before the indicator and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Update prefs for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, told apart by primaryColor versus secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null uri gives false, so
     * onPrepareDialog then shows the track info without asking the stream for its status.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            hasNewHtml = true;
        }
        return hasNewHtml;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the look-up state at once, then posts the dialog work to the handler so it runs on
     * the main thread even when a background task calls in. Artist, album and year are set to
     * empty, so values from an earlier track never show, and the scroll offset starts at 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // For streams, show the fields in shoutcastInfo
                    String shoutcast = "";
                    // The shared empty status object is compared by reference; any other status
                    // object fills the stream section.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackTitle = item.title;
                        // A song title is added after a blank line: the item title, two line
                        // separators, then the song.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle += separator + separator + shoutcastInfo.getSongTitle();
                        }
                        // A status of 0 reads as offline and anything else as online; the
                        // following lines give current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        shoutcast = getString(
                                shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the toast lazily with empty text and reuses it, so each call replaces the message
     * currently showing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing
     * with back or a tap outside reaches cancelClickListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * Keeps the ringtone type and track index, then asks the user to open the system
     * write-settings screen for the package URI given here; the result comes back to
     * onActivityResult with MANAGE_WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmetec"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        //No button clicked
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Cancelled
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelClickListener);
    }

    /**
     * Looks the view up once and caches it; when the layout has no such view the text is dropped.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * A swatch of -1 means none, so the text color of the toolbar theme is used. If there is
     * neither a swatch nor a toolbar theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int newSwatch) {
        if (newSwatch == -1) {
            int toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            primaryColor = newSwatch;
        }
        // The secondary color, used for the mode indicators, defaults to the primary color unless
        // the toolbar theme gives one.
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
        }

        ImageView imageView;

        // Playback buttons, title and times take primaryColor; the shuffle and repeat indicators
        // take secondaryColor, matching what updateShuffleIndicator and updateRepeatIndicator
        // apply.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for TYPE_RINGTONE the isCellularNetwork test; each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel throws for anything but the three RingtoneManager
                        // types; every caller in this class passes one of those.
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isCellularNetwork() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmetec.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the view like setTotalTimeText; stopTimeBlink and the blinker act only once this
     * field is set.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; both are matched but
     * neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenmetec.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmetec.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Selects the track locally, then, if both the adapter item and the service exist, hands the
     * playlist to the service and sends a play intent for the index. Without a service only the
     * local selection changes.
     */
    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so refreshList must have set the adapter up;
        // recyclerView itself is used without a null check.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces setTrackTitle to find the title view again.
            trackTitleView = null;

            // When not yet bound, the activity binds with the same play intent and the connection
            // callback updates the controls; otherwise they are updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackUi();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
        }
        return getString(strId);
    }

    /**
     * statusText is kept even when no view is found: onSaveInstanceState stores it and several
     * checks compare it with no_track.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards. A builder with the fixed id, the current modes and this class name is stored as
     * the manager's last playlist first; PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmetec.Audio589559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio589559_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio589559/playlist_1028486_889520_589559";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio589559_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589559_track_files);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589559_track_titles);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589559_track_descriptions);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589559_track_types);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589559_playlist.json");
        intent.putExtra("com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time, restores the scroll
     * position, then makes the deferred autoplay decision: a launch track index or a first start
     * at track 0 is played only when the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio589559));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reloaded list jumps back to the saved row.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack is consumed here even when it is not played, so it never fires later.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start there is nothing more to decide.
                if (!startPlayback) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // Starts at the first track of the new playlist
                    playTrack(0);
                }
            }
            startPlayback = false;
        }
    }

    /**
     * A fixed preferences file for the modes, separate from the per-activity file that
     * getPreferences returns for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmetec.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE;
     * only devices reporting PHONE_TYPE_NONE give false.
     */
    private boolean isCellularNetwork() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API level M no grant is needed, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's playback
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * With the refresh item present the spinner replaces it now; otherwise progressStarted makes
     * onCreateOptionsMenu show it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            // Cleared once shown, so the menu callback does not start it again.
            progressStarted = false;
        } else {
            // Shown once the options menu has been created
            progressStarted = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner requested before the menu existed is dropped too.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * False without a connected cache service or with a null or empty path; otherwise checks that
     * the file the service maps this path to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    // Hands the new playlist to the audio service, keeping the current track if the service
    // is playing an older version of the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Example: the old service playlist has index 3 on item A while the service plays item B,
        // which sits at index 5 in newPlaylist; B is found by indexOf, or by uri if that fails,
        // and newPlaylist starts at 5. A service playing another playlist makes the method return
        // without handing over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.verify();
                // When the service's list is identical to the current playlist, no index needs
                // recovering.
                if (!oldServicePlaylist.isIdentical(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int curTrackIndex = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only when it is set and its item is the one the
                    // service plays; otherwise the service's item is searched for in newPlaylist,
                    // and -1 results when the service has none.
                    if ((curTrackIndex == -1) ||
                            !AudioItem.areSame(oldServicePlaylist.getItem(curTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            curTrackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (curTrackIndex == -1) {
                                curTrackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
                            }
                        } else {
                            curTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(curTrackIndex)) {
                        newPlaylist.setCurrentIndex(curTrackIndex);
                    }
                }
                // newPlaylist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
     * one, keeps the user's modes and goes to the service; a missing saved playlist triggers
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either has no playlist or has this screen's
                // playlist; computed before playlist is replaced, so it compares against the old
                // one.
                boolean currentIsPlaying = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save extras that we retain when loading a new playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's last playlist; null leaves the current
                // playlist in place.
                Playlist loadedList = Audio589559_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    // The loaded playlist takes the modes read above, so the saved choices survive
                    // a reload.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist, with its modes, back through the manager.
                    savePlaylist();

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateTrackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is built afresh.
                expandPlaylist();
            } else if ("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentIsPlaying = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save extras that we retain when loading a new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio589559_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmetec.Audio589559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus =
                        intent.getStringExtra("com.fenmetec.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // An unknown status name would make valueOf throw; only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk and with the service's current track; it returns whether any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589559 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didChangeAnything = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching off, checkExternalFiles is false and each cached entry is marked
                // incomplete below; with auto-cache on, queued downloads are restarted.
                boolean checkExternalFiles = CachePrefs.isCachingEnabled();
                boolean resumeDownloads = CachePrefs.isAutoCacheEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what each item
                    // is compared with for the current-track checks.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(cachePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cachePath);
                                // A cached entry stays cached only if caching is on and its file
                                // exists. An entry in DOWNLOADED state not yet flagged cached
                                // becomes complete when its file exists and drops to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(checkExternalFiles && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setComplete(cachePath, false);
                                        didChangeAnything = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkExternalFiles && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setComplete(cachePath, true);
                                    } else {
                                        activity.cacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                    }
                                    didChangeAnything = true;
                                }

                                // The state comes from the entry as fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued downloads are started again; live streams are skipped
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingPlaylist || !isCurrentTrack)) {
                                    // PLAYING or STREAMING left on a track other than the one now
                                    // playing from this playlist becomes STOPPED.
                                    activity.cacheService.setStatus(cachePath,
                                            CacheItem.CacheState.STOPPED);
                                    didChangeAnything = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cachePath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cachePath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didChangeAnything = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cachePath,
                                            CacheItem.CacheState.PAUSED);
                                    didChangeAnything = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; continue skips
                    // entries that need no change so they are not counted as changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            if (activity.cacheService.hasEntry(cachePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cachePath);
                                if (cacheItem.cached) {
                                    if (checkExternalFiles && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(cachePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkExternalFiles && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setComplete(cachePath, true);
                                    } else {
                                        activity.cacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChangeAnything = true;
                            }
                        }
                    }
                }
            }

            return didChangeAnything;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean didChangeAnything = (Boolean) result;

            // onStop cancels the task, so a late result does not touch the list; the Boolean from
            // doInBackground is unboxed here.
            if (!isCancelled() && didChangeAnything && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, shows its duration,
     * position and title, wires seeking and starts progressUpdater while playing; otherwise resets
     * all controls to the no-track state and redraws the list.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only show the track state if this playlist is the one the service is playing
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only when no title is shown yet or
                    // the title reads no_track, so a text set by a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText((totalDuration != -1) ? TimeFormat.format(totalDuration) : "0:00");
                    // Starts the once-per-second updater, which stops re-posting when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags are acted on, and the
                // service seeks only while it plays this playlist, though the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser)
                            return;

                        if (audioService == null) {
                            return;
                        }

                        if(isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause only while playing is true and the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the service's local broadcasts, but only while the service plays this playlist; with
     * no service, no playlist or another playlist, broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.fenmetec.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.fenmetec.extra.STATE");
                    intent.getIntExtra("com.fenmetec.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or names no constant.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        default:
                            break;
                        // Preparing already shows the pause button, stops blinking and resets the
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateTrackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        // Stopped resets the position and blanks the title unless it reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if ((statusText != null) &&
                                    !(statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmetec.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.fenmetec.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; while the service is stopped, a non-empty text
                    // is blanked unless the title already reads no_track. Example: stopped with
                    // title Song, a new text X shows as empty.
                    String track = intent.getStringExtra("com.fenmetec.extra.NOW_PLAYING_TEXT");
                    if ((track == null) || (track.length() == 0)) {
                        track = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            track = "";
                        }
                    }
                    setTrackTitle(track);
                } else if ("com.fenmetec.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fenmetec.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the text visible after
     * stopping.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)){
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the playlist as the manager's last playlist, then starts SAVE with the playlist file
     * name; the PLAYLIST_SAVED answer is received but ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmetec.Audio589559.PlaylistManager.action.SAVE", null,
                this, Audio589559_PlaylistManager.class);
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589559_playlist.json");
        Audio589559_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflates the controls, wires their click listeners, restores the saved track info and flags,
     * reads the launch extras, then obtains the playlist: from the manager's saved file, from the
     * resource arrays, or, while the manager is busy, from its last playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589559_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View content = stub.inflate();
            // If inflating yields nothing, the stub is hidden.
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here, in playTrack and in the receivers, so
        // the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        // A look-up counts as in progress if the dialog was showing or an item was waiting; either
        // case makes the playlist load below use the zero maximum age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts by itself only on a fresh launch that did not come from a notification;
        // recreation with saved state leaves playback as it is.
        this.startPlayback = ((savedInstanceState == null) && (!fromNotification));
        if (!Audio589559_PlaylistManager.isBusy(this)) {
            // An expandable playlist is loaded from its saved file and gets the refresh menu item;
            // otherwise it is built at once from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589559_track_types, R.array.Audio589559_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = PLAYLIST_FRESH_TIMEOUT;
                if ((!showingTrackInfo) &&
                        (!gettingTrackInfo)) {
                    maxAge = PLAYLIST_CACHE_TIMEOUT;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio589559/playlist_1028486_889520_589559";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.loadResources(
                        this,
                        R.array.Audio589559_track_files,
                        R.array.Audio589559_track_titles,
                        R.array.Audio589559_track_descriptions,
                        R.array.Audio589559_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else { // Playlist loaded from disk
            // The flags are recomputed only on a fresh start; after recreation they come from the
            // saved state read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589559_track_types, R.array.Audio589559_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio589559_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
            // Until the manager's broadcast comes, the list shows the playlist that it holds.
            playlist = Audio589559_PlaylistManager.getLastPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet: theme colors apply until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers once each, and
     * refreshes the controls; onStop reverses the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the START action with player type 0.
            Intent audioServiceIntent =
                    new Intent("com.fenmetec.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Each new cache connection starts a CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenmetec.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmetec.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmetec.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmetec.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenmetec.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmetec.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmetec.Audio589559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmetec.Audio589559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateTrackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds the services it is bound to, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio589559_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs whenever bindService was called, even if the connection never
        // arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running look-up before the activity goes away; audioService is cleared here and
     * nowhere else.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause and read back by refreshList.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * When the playlist can be expanded, the manager's saved status decides what to redo on
     * return: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age, anything
     * else nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio589559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_TIMEOUT);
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
        // Marks the instance as retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the look-up item, the track info text and the UI flags. The scroll offset is written
     * only while the dialog is up and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the track info dialog around a freshly inflated view, or the indeterminate progress
     * dialog for look-ups; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way stops it from being restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the look-up and removes the
                        // dialog, so a later showDialog builds a new one; with no task running
                        // nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills each section from the fields;
     * for the progress dialog it starts the look-up for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title string.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show their heading, rule and
                // text only when non-empty, and are hidden otherwise.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the dialog lays out its text; the
                        // offset is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three kinds of look-up: live streams ask for stream status, assets are read through
            // AssetMetadataTask, and anything else goes to HttpLookupTask. Each task is stored in
            // metadataTask so cancelling the progress dialog can reach it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastStatusTask task = new ShoutcastStatusTask(new Audio589559_ResultCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The status page of this stream could not be read before, so it is not
                    // requested again
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio589559_TrackInfoLoadedCallback listener = new Audio589559_TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    // Local files are read from the assets folder
                    AssetMetadataTask task = new AssetMetadataTask(listener, new Audio589559_TrackInfoFailedRunnable(this));
                    metadataTask = task;
                    try {
                        String uriString = item.uri;
                        // Assets in a folder are opened by path: folder audio and uri a.mp3 open
                        // audio/a.mp3; a null or empty folder leaves the uri alone.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            uriString = folder + "/" + uriString;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio589559_ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                HttpLookupTask task = new HttpLookupTask(listener, new Audio589559_TrackInfoFailedRunnable(this));
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up; the dismissal is posted so it runs
            // after the dialog has been shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * The share item, when enabled, always shows as an action with the share icon; the refresh
     * item stays only when needRefresh is set, and a spinner requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now
            if (progressStarted) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * besides ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        MenuItem subitem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                subitem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int subitemId;
                switch (repeatMode) {
                    default:
                        subitemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                }

                subitem = submenu.findItem(subitemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;
        AudioItem audioItem;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isProcessed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshList can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isProcessed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isProcessed = true;
                }
                break;
            case R.id.share:
                String trackLabel = "";
                // A prepared service supplies the now-playing text, unless it reads no_track, plus
                // the uri of a remote item; otherwise the playlist's current item is formatted;
                // the app label is the last resort.
                if ((audioService != null) && (audioService.isPrepared())) {
                    // Use the current track when playing
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // If there is no current track, use the selected track
                    trackLabel = formatTrackLabel(
                            playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                startActivity(sendIntent);
                isProcessed = true;
                break;
            case R.id.shuffle_mode_off:
                // isProcessed stays false for the shuffle items, so the base class is also called
                // for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop intent goes to the service; the item counts as handled even without
                // one.
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                isProcessed = true;
                break;
        }

        return isProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589559_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared parentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the banner into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write-settings screen: if the grant now exists and a ringtone request is
     * pending, it continues with the storage permission step; without the grant the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission; a grant
        // sets that sound for pendingTrackIndex. The pending fields are cleared afterwards for
        // every code, including ones passed to the base class.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A default background of -1 leaves the controls' background alone; the swatch, -1 included,
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int swatch) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }
}
