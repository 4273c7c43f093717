package com.fenmetec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * In background, asynchronously loads a Playlist passed as argument, expands
 * the current Playlist or saves the current Playlist.
 * <p/>
 * Two objects engage in communication here:
 * <ol>
 * <li>An Activity that wants to load or save a playlist: Activities must send
 * messages to the PlaylistManager that tell it what the Activity wants done
 * (Load a Playlist or save the current Playlist).</li>
 * <li>The PlaylistManager itself: The PlaylistManager must inform the
 * Activity(ies) when
 * <ul>
 * <li>it has loaded a Playlist,</li> <li>it has not loaded a Playlist,</li>
 * <li>it has saved Current Playlist.</li>
 * </ul>
 * When this Service has completed its operations on the Playlist or
 * terminated its operations prematurely because it was cancelled, it
 * broadcasts the result using an Intent.</li>
 * </ol>
 * <h1>Messages from this Service</h1>
 * The broadcasting manager used here is not a simple broadcast because it
 * limits the binding between sender and receiver to within the same application
 * for more security. The messages for all types of operations are the following:
 * <hr/>
 * <h2>PLAYLIST_LOADED</h2>
 * Broadcast bundle contains:
 * <ul>
 * <li>'FILENAME': (String) Name of the loaded Playlist file.</li>
 * <li>'PLAYLIST_ID': Id of the loaded Playlist.</li>
 * </ul>
 * <hr/>
 * <h2>PLAYLIST_NOT_LOADED</h2>
 * Broadcast bundle contains:
 * <ul>
 * <li>'STATUS': (String) Name of the status.</li>
 * <li>'FILENAME': (String) Name of the Playlist file.</li>
 * </ul>
 * <hr/>
 * <h2>PLAYLIST_SAVED</h2>
 * Broadcast bundle contains
 * <ul>
 * <li>'FILENAME': (String) Full path of the file on permanent storage.</li>
 * </ul>
 * <hr/>
 * <h2>PLAYLIST_EXPANDED</h2>
 * Broadcast bundle contains
 * <ul>
 * <li>'PLAYLIST_ID': (String) Id of the expanded Playlist.</li>
 * </ul>
 * <hr/>
 * <h2>ERROR</h2>
 * <p/>
 * There has been an error at Audio589563_PlaylistManager on Loading, Expanding or
 * Saving a Playlist. Broadcast bundle contains:
 * <ul>
 * <li>'STATUS': (String) Name of the error status (Required).</li>
 * <li>'FILENAME': (String) Name of the Playlist file (Optional).</li>
 * <li>'PLAYLIST_ID': (String) Id of the Playlist that caused the
 * error (Optional).</li>
 * </ul>
 * <hr/>
 * <h1>Messages to this Service</h1>
 * <hr/>
 * <h2>LOAD</h2>
 * <ul>
 * <li>
 * FILENAME: Name of the Playlist to load </li>
 * <li> MAX_AGE_MILLISECS (long): If a Playlist has been saved longer ago
 * than this, discard, do not load. Defaults to 24 hours; 0 loads the
 * Playlist whatever its age. (Optional).</li>
 * </ul>
 * If the file name is missing or the Playlist cannot be loaded, an ERROR
 * or PLAYLIST_NOT_LOADED is broadcast.
 * <hr/>
 * <h2>EXPAND</h2>
 * If currentPlaylist is defined, expand it with the intent parameters.
 * <ul>
 * <li>FILES_RES_ID: (Integer) Id of the resource containing RELATIVE paths
 * of the MP3 audio files.</li>
 * <li>TITLES_RES_ID: (Integer) Id of the resource containing the
 * titles of the Tracks.</li>
 * <li>DESCRIPTIONS_RES_ID: (Integer) Id of the resource containing
 * the descriptions of the Tracks.</li>
 * <li>TRACK_TYPES_RES_ID: (Integer) Id of the resource containing the types
 * of the Tracks.</li>
 * <li>FILENAME (String) Name of the Playlist file. (Optional).</li>
 * <li>SAVE_AFTER_EXPANDING: (Boolean) 'true' to save the expanded
 * Playlist. (Optional).</li>
 * </ul>
 * If there is no currentPlaylist or it cannot be expanded, an ERROR is
 * broadcast.
 * <hr/>
 * <h2>SAVE</h2>
 * If currentPlaylist is defined, save it with the file name of the intent
 * extra.
 * <ul>
 * <li>FILENAME: (String) Full path of the file on permanent storage (Required)</li>
 * </ul>
 * If currentPlaylist does not exist or cannot be saved, an ERROR is broadcast.
 * <h2>CANCEL</h2>
 * <p/>
 * Stop this Service. Cancel any operation in progress.
 */
public class Audio589563_PlaylistManager extends IntentService {

    /**
     * actions for supported intents.
     */
    static final String LOAD_INTENT = getPrefix() + "action.LOAD";
    static final String EXPAND_INTENT = getPrefix() + "action.EXPAND";
    static final String SAVE_INTENT = getPrefix() + "action.SAVE";
    static final String CANCEL_INTENT = getPrefix() + "action.CANCEL";

    /**
     * Broadcast actions.
     */
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Message keys
     */
    static final String MESSAGE_FILENAME = "com.fenmetec.PlaylistManager.extra.FILENAME";
    static final String MESSAGE_PLAYLIST_ID = "com.fenmetec.PlaylistManager.extra.PLAYLIST_ID";
    static final String MESSAGE_MAX_AGE_MILLISECS = "com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String MESSAGE_STATUS = "com.fenmetec.PlaylistManager.extra.STATUS";
    static final String MESSAGE_FILES_RES_ID = "com.fenmetec.PlaylistManager.extra.FILES_RES_ID";
    static final String MESSAGE_TITLES_RES_ID = "com.fenmetec.PlaylistManager.extra.TITLES_RES_ID";
    static final String MESSAGE_DESCRIPTIONS_RES_ID = "com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String MESSAGE_TRACK_TYPES_RES_ID = "com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String MESSAGE_SAVE_AFTER_EXPANDING = "com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Attributes of the shared preferences.
     */
    static final String STATUS_ATTR = "STATUS";

    /**
     * This is static, so it is shared by every instance of this service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a successful load or
     * expansion.
     */
    static private Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile boolean cancelled;

    /**
     * Current status of PlaylistManager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast manager able to send Intents just in this application.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio589563_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio589563_PlaylistManager");


    }

    /**
     * Builds a LOAD request that restores the playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String currentPlaylistPath) {
        Intent loadIntent = new Intent(LOAD_INTENT, null, context, Audio589563_PlaylistManager.class);
        loadIntent.putExtra(MESSAGE_FILENAME, currentPlaylistPath);
        // 0: load the Playlist whatever its age.
        loadIntent.putExtra(MESSAGE_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the Playlist stored in a file.
     *
     * @param filename              Name of the Playlist file.
     * @param maxStalenessMillisecs Maximum age of the Playlist; 0 for any age.
     * @return The loaded Playlist, or null if it is stale, cancelled or could
     * not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxStalenessMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        PlaylistStatus errorStatus = null;
        try {
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A failed load is ERROR_LOADING; a cancelled one returns null without a status of its
            // own.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // The age is measured from the moment the load started. A timestamp in the future
            // gives a negative age and counts as stale. Example: with the default 86400000 ms, a
            // playlist saved 25 h earlier has an age of 90000000 ms and is rejected as STALE. The
            // check is skipped entirely when maxStalenessMillisecs is 0.
            long playlistAge = now - loader.timestamp;
            if (maxStalenessMillisecs > 0 && (playlistAge < 0 || playlistAge > maxStalenessMillisecs)) {

                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        // The preferences file name is the prefix without its trailing dot. It must match the name
        // used in writeStatus, or readers will never see the status. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        SharedPreferences settings = activity.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_ATTR)) {
            String status = settings.getString(STATUS_ATTR, PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(status);
        }

        return returnStatus;
    }

    /**
     * Every action name starts with this prefix. With its trailing dot removed, it is also the
     * preferences file name.
     */
    public static String getPrefix() {
        return "com.fenmetec.Audio589563.PlaylistManager.";
    }

    /**
     * Set Playlist currently being played.
     *
     * @param currentPlaylist playlist currently in use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {

        Audio589563_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a Playlist to a file.
     *
     * @param currentPlaylist The current Playlist to save.
     * @param currentPlaylistPath The path of the Playlist.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String currentPlaylistPath) {

        // A null playlist or a null or empty path sets ERROR_SAVING and broadcasts an error
        // without touching storage.
        if (currentPlaylist == null || currentPlaylistPath == null || "".equals(currentPlaylistPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(currentPlaylistPath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in the loader field so that onDestroy sees the save in progress
        // and, with status SAVING, does not cancel it.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, currentPlaylistPath);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(currentPlaylistPath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(currentPlaylistPath, null);
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // The status is also persisted so that activities that missed a broadcast can still query
        // it through readStatus and isLoading, isSaving and isExpanding.
        writeStatus(STATUS_ATTR, s);
    }

    /**
     * A Playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(MESSAGE_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write attr=value as a shared preference.
     *
     * @param attr  Name of the preference.
     * @param value Value of the preference.
     */
    private void writeStatus(String attr, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString(attr, value.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that follows.
                e.commit();
            }
        }
    }

    /**
     * A PlaylistManager error has occurred.
     *
     * @param currentPlaylistPath The current Playlist pathname.
     * @param expandedPlaylistId  Id of the Playlist that caused the error.
     */
    private void broadcastError(String currentPlaylistPath, String expandedPlaylistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the status field as it is now, so every caller must call setStatus with the
        // error status before calling this.
        intent.putExtra(MESSAGE_STATUS, status.name());
        if (currentPlaylistPath != null) {
            intent.putExtra(MESSAGE_FILENAME, currentPlaylistPath);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra(MESSAGE_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The PlaylistManager itself is capable to provide the Playlist: Activities
     * or other Services need not intermediate.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper activity) {
        // EXPANDING also counts as loading, because an expansion replaces currentPlaylist.
        PlaylistStatus s = readStatus(activity);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus s = readStatus(activity);
        // EXPANDING also counts as saving, because an expansion may save the result when
        // SAVE_AFTER_EXPANDING is set.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loading can be interrupted if we are not SAVING it.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_INTENT.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(MESSAGE_FILENAME);
            // Defaults to 24 hours.
            long maxAge = intent.getLongExtra(MESSAGE_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // The status was already set to LOADING, so a missing name changes it to ERROR_LOADING
            // before the error is broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence over the load result. Even when a playlist was
            // returned, CANCELLED_LOADING is broadcast and currentPlaylist is not replaced.
            if (cancelled || loader != null && loader.isCancelled()
                    || this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist == null) {

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // This is STALE, NOT_FOUND or ERROR_LOADING. If the loader failed or was cancelled
                // without throwing, loadPlaylist sets no status, and this reports LOADING.
                broadcastIntent.putExtra(MESSAGE_STATUS, status.name());
                broadcastIntent.putExtra(MESSAGE_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(MESSAGE_FILENAME, filename);
                broadcastIntent.putExtra(MESSAGE_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if (EXPAND_INTENT.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // The work uses a snapshot of the static playlist, so every step below sees the same
            // playlist even if setCurrentPlaylist is called meanwhile.
            Playlist aCurrentPlaylist = currentPlaylist;
            if (aCurrentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String aCurrentPlaylistId = null;
            if (aCurrentPlaylist != null) {
                // The id is sent as PLAYLIST_ID in the error broadcasts below.
                aCurrentPlaylistId = aCurrentPlaylist.id;
            }

            // All four resource ids are required. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(MESSAGE_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(MESSAGE_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(MESSAGE_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(MESSAGE_TRACK_TYPES_RES_ID, 0);

            final String expandedPlaylistPath = intent.getStringExtra(MESSAGE_FILENAME);
            boolean saveAfterExpanding = false;
            // The save flag is ignored only for an empty file name. With no FILENAME extra the
            // flag is still read, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(expandedPlaylistPath)) {
                saveAfterExpanding = intent.getBooleanExtra(MESSAGE_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, aCurrentPlaylist.id);
                return;
            } else if (aCurrentPlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    this.expander = new Playlist.PlaylistBuilder(aCurrentPlaylist.id, aCurrentPlaylist.name);
                    if (this.expander != null) {


                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] typeCodes = resources.getStringArray(trackTypeResId);

                        // The expanded playlist keeps the owner screen, the expand, shuffle and
                        // repeat modes and the playback state of the playlist it extends.
                        this.expander.expandMode = aCurrentPlaylist.expandMode;
                        this.expander.shuffleMode = aCurrentPlaylist.shuffleMode;
                        this.expander.repeatMode = aCurrentPlaylist.repeatMode;
                        this.expander.playbackState = aCurrentPlaylist.playbackState;
                        this.expander.ownerClassName = aCurrentPlaylist.ownerClassName;

                        expandedPlaylist = this.expander.expand(files, titles, descriptions, typeCodes).build();
                    }
                }
            }

            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, aCurrentPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified with the expanded playlist before it replaces
                // currentPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(MESSAGE_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving comes after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or a save ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, expandedPlaylistPath);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, aCurrentPlaylistId);
            }

            return;
        }

        if (SAVE_INTENT.equals(action)) {
            // savePlaylist sets SAVING itself once its arguments pass. This earlier call marks the
            // status before they are checked.
            setStatus(PlaylistStatus.SAVING);
            final String currentPlaylistPath = intent.getStringExtra(MESSAGE_FILENAME);
            savePlaylist(currentPlaylist, currentPlaylistPath);
            return;
        }

        if (CANCEL_INTENT.equals(action)) {
            // Cancellation was already applied in onStartCommand, so there is nothing left to do
            // when the intent reaches the queue.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is acted on here rather than in onHandleIntent because onStartCommand runs on
            // the main thread as soon as the intent arrives. onHandleIntent runs queued intents
            // one at a time on the worker thread, so a CANCEL queued there would only be seen
            // after the load or expansion it is meant to stop. This is also why the flags it sets
            // are volatile.
            if (CANCEL_INTENT.equals(action)) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
