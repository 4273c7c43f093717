/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is kept in a field and also
 * committed to shared preferences, so other components can query it through the static getStatus
 * helpers without binding to the service. Load fills the static currentPlaylist from a file,
 * expand builds a larger playlist from string-array resources based on it, and save writes it back
 * out. Cancel requests bypass the queue in onStartCommand and flag the running loader or expander.
 * onCreate must run before any broadcast, because it sets broadcastManager.
 */
package com.fenmetec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589553_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.fenmetec.Audio589553.PlaylistManager.";

	/**
	 * Actions handled by this service.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Parameters for performing an action on a playlist.
	 */
	private final static String EXTRA_PREFIX = "com.fenmetec.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts by this service.
	 */
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * The in-memory copy is what outgoing broadcasts put in EXTRA_STATUS; setStatus keeps it equal
	 * to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance; IntentService stops itself once
	 * its queue is empty, and later requests may run in a new instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; load and expand check it after or before their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	

	public Audio589553_PlaylistManager() {
		// name your worker thread
		super("Audio589553_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The clock is read before open, and the age is that time minus loader.timestamp. With the
	 * default max age of 86400000 ms and a file stamped two days earlier, the age is 172800000, so
	 * the status becomes STALE and null is returned. A max age of 0 skips the check. A cancelled
	 * loader leaves the status as LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {

				long checkedFreshness = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = checkedFreshness - loader.timestamp;

					// A negative age means the timestamp is later than now, and that is also
					// treated as stale.
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				}
				catch (IOException ioe) {
					// An IOException leaves saved false, so the same ERROR_SAVING path reports it.
					ioe.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;
		
		if ((sp = cw.getSharedPreferences("com.fenmetec.Audio589553.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			if (sp.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio589553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp;
		
		if ((sp = getSharedPreferences("com.fenmetec.Audio589553.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;

			if ((editor = sp.edit()) != null) {				
				editor.putString(key, value.name());
				editor.commit();          
			}
		}
	}
    @Override public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
    		// While saving, the loader is left running; otherwise a pending or running load is
    		// marked cancelled.
    		if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
	    		if (this.loader.isPending() || this.loader.isRunning()) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
    		}
    		
    		// Any pending or running expansion is cancelled when the service is destroyed.
    		if (!(this.expander == null)) {
        		if (this.expander.isRunning() || this.expander.isPending()) {
    	    			this.expander.cancel();
    	    		}
        }
		        
        super.onDestroy();
    }
	@Override protected void onHandleIntent(Intent intent) {
		 
			Playlist workingPlaylist = null;

			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_LOAD.equals(action)) {
					this.setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The 24-hour default applies only when the extra is absent.
					long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
                    
					if ((filename != null) && !"".equals(filename)) {
						workingPlaylist = loadPlaylist(filename, maxAgeMillis);

						// Cancellation is checked after the load returns. A cancel that arrives
						// during open is then reported as CANCELLED_LOADING, even if a playlist
						// was read.
						if (cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())
						) {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							this.broadcastError(filename, null);
						}
						else if (workingPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = workingPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, workingPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}        			
					} else {
				        this.setStatus(PlaylistStatus.ERROR_LOADING);
				        this.broadcastError(filename, null);
			    	}
            
				}
				else if (ACTION_EXPAND.equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					String workingPlaylistId = null;
					// A local snapshot keeps the source fixed even if setCurrentPlaylist is called
					// during the build.
					Playlist sourcePlaylist = currentPlaylist;
					
					if (sourcePlaylist != null) {
						workingPlaylistId = sourcePlaylist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						boolean saveAfterExpanding = false;

						// A null filename is not equal to "", so saveAfterExpanding is still read.
						// savePlaylist then rejects the null name with ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						Resources resources = null;

						// A cancel received before expansion starts returns at once, without
						// reading any resources.
						if (cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, sourcePlaylist.id);
							return;
						}
						else {
							resources = this.getResources();

							if (resources != null) {

								this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

								if (this.expander != null) {
	            					// Each id defaults to 0 when the extra is absent.
	            					// getStringArray throws Resources.NotFoundException for an id
	            					// that is not an array resource, so callers must supply all
	            					// four ids.
	            					String[] files = resources.getStringArray(filesResId);
	            					String[] titles = resources.getStringArray(titlesResId);
	            					String[] descriptions = resources.getStringArray(descriptionsResId);
	            					String[] trackTypes = resources.getStringArray(trackTypesResId);
	            					
	            					Playlist.PlaylistBuilder builder = this.expander;
	            					builder.description = sourcePlaylist.description;
	            					builder.source = sourcePlaylist.source;
	            					builder.category = sourcePlaylist.category;
	            					builder.version = sourcePlaylist.version;
	            					builder.ownerClassName = sourcePlaylist.ownerClassName;
	            					workingPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									workingPlaylist = null;
								}
							}
						}

						// The builder's cancel state is checked before its result, so a cancelled
						// build is reported as CANCELLED_EXPANDING even if it returned a playlist.
						if ((this.expander != null) && this.expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, workingPlaylistId);
						}
						else if (workingPlaylist != null) {        			
							this.setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist before it replaces
							// currentPlaylist.
							AudioService.onPlaylistExpanded(workingPlaylist);

							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = workingPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, workingPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);

							// The save runs only after the expanded broadcast has been sent, so
							// receivers see EXPANDED before any SAVING or SAVED.
							if (saveAfterExpanding) {
								savePlaylist(workingPlaylist, filename);
							}			
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, workingPlaylistId);
						}
						
					} else {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {

					// savePlaylist sets SAVING again. If currentPlaylist is still null, the
					// request ends in ERROR_SAVING.
					this.setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(Audio589553_PlaylistManager.currentPlaylist, filename);

				}
				else if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running in onHandleIntent instead of waiting in the queue.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
