/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll progress through the static
 * getStatus, isLoading, isExpanding and isSaving helpers. The result of a load or expand becomes
 * the static currentPlaylist, which a later EXPAND uses as its source and a SAVE writes out. A
 * CANCEL request is handled on the main thread in onStartCommand, which flags the running loader
 * or builder; the worker checks those flags only after a load or build step returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589556_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
     * requests update it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and every save, so after savePlaylist it holds the saving loader; the
     * main thread reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current EXPAND request; onStartCommand and onDestroy call cancel on it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    
	/**
	 * This prefix matches the actions and broadcasts. Extra keys use
	 * "com.fenmetec.PlaylistManager.extra." without Audio589556, so readers must use
	 * those exact strings.
	 */
	public static String getPrefix() {
		return "com.fenmetec.Audio589556.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 switches off the freshness test in loadPlaylist, so a stored copy of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent("com.fenmetec.Audio589556.PlaylistManager.action.LOAD", null, context, Audio589556_PlaylistManager.class);
    	intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
	private void putStatus(final String key, final PlaylistStatus value) {
        // The status is kept in preferences, not only in the field, so the static helpers can read
        // it without a service instance; commit writes it before returning.
        final SharedPreferences prefs = getSharedPreferences("com.fenmetec.Audio589556.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.fenmetec.Audio589556.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name, so this relies on putStatus having written the value.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}

	static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
        
    static boolean isExpanding(final ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as saving because an EXPAND request can end in savePlaylist when
    	// SAVE_AFTER_EXPANDING is set.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    public Audio589556_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio589556_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        this.loader = null;
    }
    
    @Override
	public void onCreate() {
        super.onCreate();
        // Broadcasts can only be sent after this runs, since every broadcast goes through this
        // manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
 		// Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy
 		// with an earlier request.
 		if (intent != null) {
 			final String action = intent.getAction();
 			if ("com.fenmetec.Audio589556.PlaylistManager.action.CANCEL".equals(action)) {
 				cancelled = true;
 				if (this.loader != null) {
 					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 				}
 				if (this.expander != null) {
 					this.expander.cancel();
 				}
 				this.stopSelf();
 			}
    	}
 		// The CANCEL intent is still handed to IntentService, so it is queued too; onHandleIntent
 		// has no branch for it and does nothing with it.
 		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onDestroy() {
        // During a save the loader holds the playlist being written, so a SAVING status leaves it
        // unflagged; a running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
        	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers tell the cause apart by this extra, for example ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        intent.putExtra("com.fenmetec.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.fenmetec.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Set by a CANCEL request; LOAD checks it after loading and EXPAND before building.
     */
    private volatile boolean cancelled;
    
    @Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenmetec.Audio589556.PlaylistManager.action.LOAD".equals(action)) {
                // loadPlaylist overwrites LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // except when the loader is cancelled without failing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.FILENAME");
                // Default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING and leaves currentPlaylist unchanged even if a playlist
                    // came back, though loadPlaylist has already passed it to
                    // AudioService.onPlaylistLoaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the source for a later EXPAND or SAVE.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.fenmetec.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Here the status explains the failure: STALE for an expired copy,
                        // NOT_FOUND for a missing file or ERROR_LOADING for a read failure.
                        notLoadedIntent.putExtra("com.fenmetec.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.fenmetec.Audio589556.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
					// Each ID defaults to 0, which is not a valid resource, so getStringArray
					// below throws unless the caller supplies all four arrays.
					final int filesId = intent.getIntExtra("com.fenmetec.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.fenmetec.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which passes this test, so the flag is read
                    // and savePlaylist later reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist;
                    // Checked before any resources are read, so a cancel that arrives before this
                    // request starts skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                final Playlist.PlaylistBuilder builder = this.expander;
                                builder.author = sourcePlaylist.author;
                                builder.category = sourcePlaylist.category;
                                builder.description = sourcePlaylist.description;
                                builder.language = sourcePlaylist.language;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // The builder may be cancelled while expand or build runs; the built playlist
                    // is then dropped and not stored as current.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.fenmetec.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The status moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist to expand, so the error carries
                // no playlist ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if ("com.fenmetec.Audio589556.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.FILENAME");
                // Saves whatever is current at the time this request runs, which may be the result
                // of an earlier LOAD or EXPAND.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file opens without cancel or failure and passes the age
     * test; any other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long expiredMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent reading the file does not count toward the
                // copy's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects older or future-dated copies
                    final long age = now - this.loader.timestamp;
                    // With a one-day limit of 86,400,000 and a copy stamped two hours ago, age is
                    // 7,200,000, within the limit, so the copy is FRESH; a stamp in the future
                    // gives a negative age and marks it STALE.
                    if (expiredMilliseconds <= 0L || (age >= 0L && age <= expiredMilliseconds)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (IOException e) {
            	// A missing file is an expected case and gets its own status, without a stack
            	// trace.
            	if (e instanceof FileNotFoundException) {
            		setStatus(PlaylistStatus.NOT_FOUND);
            	}
            	else {
            		e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty or null filename, or no playlist, fails at once and never creates a loader.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader replaces the one used for loading, so a later CANCEL or onDestroy acts on
            // this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
  
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
   
    /**
     * Updates the field and the stored preference together, so the service and the static readers
     * see the same status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
}
