/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent sends loads through
 * loadPlaylist and PlaylistLoader, and builds expanded playlists from string-array resources with
 * PlaylistBuilder. Saves go through savePlaylist. The static lastPlaylist carries the playlist
 * between these actions and other code in the process. Each step calls setStatus, which keeps the
 * status both in a field and in shared preferences, so the static readStatus, isBusy, isExpanding
 * and isSaving can query it from outside. A cancel request is handled early in onStartCommand on
 * the main thread: it marks the loader and expander as cancelled while the worker may still be
 * using them.
 */
package com.fenmetec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenmetec.Playlist.PlaylistBuilder;
import com.fenmetec.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589559_PlaylistManager extends IntentService {
    // Actions...
    // Load a playlist file. Parameters (extras) are FILENAME (a String) and
    // MAX_AGE_MILLISECS (a long): the maximum age in milliseconds that will be
    // accepted for the playlist file that is about to be loaded.
    // The value must be greater than zero otherwise it will be ignored.
    static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    // Expand the last playlist from string array resources. Parameters (extras) are
    // FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID (ints:
    // the resource IDs of the string arrays holding the filenames, titles,
    // descriptions and track types of the items), FILENAME (a String) and
    // SAVE_AFTER_EXPANDING (a boolean).
    static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    // Save the last playlist to a file. Parameters (extras) are FILENAME (a
    // String).
    static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    // Cancel any actions in progress.
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // Extras...
    static final String EXTRA_FILENAME = "com.fenmetec.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day; createLoadIntent puts 0 here, which
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Sent with PLAYLIST_LOADED and PLAYLIST_EXPANDED, and with ERROR whenever an ID is known.
     */
    static final String EXTRA_PLAYLIST_ID = "com.fenmetec.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras read as 0 in onHandleIntent when absent, and are passed to
     * getStringArray unchanged.
     */
    static final String EXTRA_FILES_RES_ID = "com.fenmetec.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenmetec.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Extra: whether the expanded playlist should be saved into FILENAME. An
    // empty filename means that it is not saved.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra: the name of the PlaylistStatus sent with the ERROR and
    // PLAYLIST_NOT_LOADED broadcasts.
    static final String EXTRA_STATUS = "com.fenmetec.PlaylistManager.extra.STATUS";
    
    /**
     * Every broadcast action starts with this prefix, for example
     * "com.fenmetec.Audio589559.PlaylistManager.broadcast.ERROR".
     */
    static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    // Broadcasts...
    // When a playlist has been loaded, this intent will be sent with the
    // filename and playlist ID included for receivers to handle.
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when loadPlaylist returns null without a cancellation, with the status name and the
     * filename.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent with the expanded playlist's ID after lastPlaylist has been replaced by that playlist.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries the filename that savePlaylist has just written.
     */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries the status name, plus the filename or playlist ID when the caller supplies them.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy on the
     * main thread read it while the worker thread writes it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Set only by onStartCommand. Nothing here clears it, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Set only by the expand action, so it is null until an expansion has started in this
     * instance.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Assigned in onCreate. Every broadcast goes through it, so nothing can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance. Loads, expansions and setLastPlaylist write it;
     * the expand and save actions read it.
     */
    private static Playlist lastPlaylist;

    public Audio589559_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio589559_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept a
     * file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio589559_PlaylistManager.class);
                                         
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = unlimited age.
        return intent;
    } // createLoadIntent()

    /**
     * Returns null when the file is stale, missing or unreadable, or when open() was cancelled or
     * failed. A failed open() gives ERROR_LOADING; a cancelled one leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before open() so that onStartCommand or onDestroy can cancel this
        // loader while it is opening.
        loader = new PlaylistLoader();
        
        if (null != loader) {
            try {
                // The time is taken before open(), so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a one-day limit (86,400,000 ms) and a file stamped 3,600,000
                    // ms before now, the age is 3,600,000 and the file counts as FRESH.
                    final long fileAge = now - loader.timestamp;

                    // When a limit is set, a negative age (a timestamp later than now) fails this
                    // test and the file counts as STALE.
                    if (maxAgeMillis <= 0 ||
                        (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale or failed loads
                        // never reach it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // Too old
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if

        return result;
    } // loadPlaylist()

    // Accessors...
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when the preferences hold no STATUS key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences name is the prefix without its trailing dot,
        // "com.fenmetec.Audio589559.PlaylistManager". It must match saveStatus().
        final SharedPreferences prefs = context.getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // saveStatus stores enum name() strings, so valueOf maps them back; a string
                // naming no constant would make valueOf throw IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    } // readStatus()

    /**
     * Shared base for the action names, the broadcast names and the preferences file name; the
     * file name drops the trailing dot.
     */
    public static String getPrefix() {
        return "com.fenmetec.Audio589559.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that the next expand or save acts on, without loading a
     * file.
     */
    static void setLastPlaylist(Playlist newLast) {
        lastPlaylist = newLast;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends at ERROR_SAVING with
     * an ERROR broadcast; broadcastError leaves out a null filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel from onStartCommand during a save marks this saving
            // loader. onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save away from the error path below.
                return;
            }
            catch (IOException ex) {
                // An IOException falls through to ERROR_SAVING and the ERROR broadcast.
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist()

    /**
     * Callers on other components see only the persisted copy, through readStatus; the field
     * serves this instance's broadcasts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);    
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }    
    }

    /**
     * The status name is taken at send time, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(error);
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    /**
     * These queries read the persisted status, so they reflect the last setStatus call, not
     * whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING does not count as busy here.
     */
    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving, as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Overrides... 
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome of onHandleIntent sends
        // a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(
            this);
    }

    /**
     * The save branch of this check lets a save that is under way finish, while loading and
     * expanding are stopped.
     */
    @Override
    public void onDestroy() {
        // Stop loading completely but let any saving that might be
        // happening complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED ;
        }

        // Ditto for expanding.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so isBusy reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent without this extra gets 86,400,000 ms, while
                // createLoadIntent's 0 accepts a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                Intent broadcast = null;

                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins even when a playlist was loaded; lastPlaylist is then left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast, so a receiver that calls getLastPlaylist gets
                    // the new playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                else {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Persisted before any checks, so isExpanding and isSaving report true during the
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load, expansion or setLastPlaylist left behind.
                Playlist playlist = lastPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so that the error broadcasts after the build can still name the source
                // playlist.
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with a null filename and SAVE_AFTER_EXPANDING true, this flag is true
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveExpandedPlaylist = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel that arrived before the build stops here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The builder takes the ID, name, version, description, category and
                        // source from the source playlist. The four arrays are passed in the same
                        // order as the extras.
                        expander = new PlaylistBuilder(playlist.id, playlist.name);

                        if (null != expander) {
                            // Missing resource-ID extras arrive here as 0.
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descrips[] = res.getStringArray(descripsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            // These fields are copied onto the builder after construction, before
                            // expand() uses them.
                            expander.version = playlist.version;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.source = playlist.source;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.expand(
                                files, titles, descrips, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled from onStartCommand or onDestroy discards any playlist it
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is persisted and AudioService is told before lastPlaylist is
                    // replaced and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    
                    // When saving follows, the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED does not stay stored.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when getResources() returned null or the builder produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // Fall through and exit.
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or a missing filename ends at ERROR_SAVING in savePlaylist.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                // Fall through and exit.
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Fall through and stop, don't do anything.
            }
        }
    } // onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())
            ) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED ;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()

} // class Audio589559_PlaylistManager
