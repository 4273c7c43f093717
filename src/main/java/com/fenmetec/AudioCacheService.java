/*
 * Runs an Android service that keeps a catalog of audio items keyed by source URI, starts their
 * downloads into a cache directory, and has the catalog saved and loaded by other services.
 * Requests arrive either as onStartCommand actions or as direct calls through the bound
 * CacheBinding interface. Each request is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater by intent, and their results come back as local broadcasts
 * to the four inner receivers. Those receivers update the working map and the counters, then
 * rebroadcast under the AudioCache action names. All of this shares the static registry of maps by
 * catalog name, the working map, currentFilename, the pending save and load names that stop
 * duplicate requests, and activeDownloads, which decides when foreground mode ends. onCreate must
 * run before anything else, because every broadcast goes through the broadcastManager it sets.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * ACTION_START and ACTION_SET_ITEM change nothing in onStartCommand beyond bringing the
	 * service up. The other four actions lead to saveCache, loadCache, requestDownload and
	 * deleteCache.
	 */
	public static final String ACTION_START = "com.fenmetec.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.fenmetec.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.fenmetec.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.fenmetec.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.fenmetec.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.fenmetec.AudioCache.action.DELETE";

	/**
	 * Read only for ACTION_SAVE_CACHE and false by default, so a save request without it saves
	 * even when nothing changed.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED  = "com.fenmetec.extra.ONLY_IF_CHANGED";

	/**
	 * Nothing in this class clears a not-found flag, so once a catalog name is marked,
	 * mergeAndDelete skips that name for good.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

	/**
	 * The capacity passed to the maps this service creates; cacheCapacity() returns the same
	 * value.
	 */
	private static final int DEFAULT_CACHE_CAPACITY = 1024;
	/**
	 * Maps by catalog filename, shared by every instance of the service and kept after onDestroy.
	 * It is created lazily on the first registerCache call, so findCache returns null until then.
	 * As a ConcurrentHashMap it refuses null keys and values, which is why registerCache filters
	 * empty names and turns a null map into a removal.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	private CacheBinding.StatusListener externalListener;
	/**
	 * Installed on every map this service creates or adopts, so deletions started by a map are
	 * reported like those from deleteCache: a DELETED broadcast on success, otherwise an ERROR
	 * broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override public final void onDeleted(String id, String path, boolean success)
		{
			if(success)
				broadcastDeleted(id,path);
			else
			{
				String msg = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(id,msg);
			}
		}
	};

	static int cacheCapacity()
	{
		return DEFAULT_CACHE_CAPACITY;
	}

	/**
	 * An empty or null name is ignored. A null map removes the name, and any other map replaces
	 * whatever was registered under that name.
	 */
	public static void registerCache(final String filename, final AudioCacheMap cache)
	{
		if((filename==null) || (filename.length()<=0))
			return;
		if(cacheRegistry==null)
			cacheRegistry = new ConcurrentHashMap<>();
		if(cacheRegistry!=null)
		{
			if(cache!=null)
				cacheRegistry.put(filename,cache);
			else
				cacheRegistry.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before the registry exists, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap findCache(final String filename)
	{
		if((filename!=null) && (filename.length()>0) && (cacheRegistry!=null))
			return cacheRegistry.get(filename);
		else
			return null;
	}

	/**
	 * Stores a boolean under the prefix plus the catalog name, so for a catalog "a.cat" the key is
	 * "notfound_a.cat". apply() writes to disk asynchronously, but isNotFound sees the value at
	 * once through the same SharedPreferences.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if((filename!=null) && (filename.length()>0))
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(prefs!=null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor!=null)
				{
					editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False for an empty name or a name that was never marked.
	 */
	private static boolean isNotFound(final Context context, final String filename)
	{
		boolean result = false;
		if((filename!=null) && (filename.length()>0))
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(prefs!=null)
			{
				result = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
			}
		}
		return result;
	}

	/**
	 * Each started download adds one and calls startForeground with the same notification id, so
	 * the service shows one shared notification. Each receiver that ends a pending download
	 * subtracts one and leaves foreground once the count reaches zero.
	 */
	private void startForegroundNotification(final Notification n)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Set in onCreate. Every broadcast method and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Wall-clock milliseconds. The map counts as unsaved only while lastChangeTime is strictly
	 * greater than lastSaveTime. When SAVED arrives, lastSaveTime is set to the time the save
	 * started, so changes made while it ran still count as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * An empty value means no catalog has been chosen yet. In that case setCurrentFile merges the
	 * working map into the first catalog instead of saving it.
	 */
	private String currentFilename = "";
	/**
	 * Works because deleteListener is declared above and so is already set. statusForwarder is
	 * declared further down and is still null here, so onCreate attaches it afterwards.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);
	/**
	 * When non-empty, AudioCacheSaverReceiver loads this name once the pending save ends, whatever
	 * its outcome.
	 */
	private String queuedLoadName = "";
	/**
	 * Name of the load in flight. loadCache will not start a second load for the same name, and
	 * the loader receiver clears it when a result for that name arrives.
	 */
	private String pendingLoadName;
	/**
	 * Name of the save in flight. Saver results are matched against it, and results for any other
	 * name are ignored.
	 */
	private String pendingSaveName;

	/**
	 * URIs whose download this service is waiting on. The receivers set it back to null once it
	 * empties, so isPending must handle null.
	 */
	private Set<String> pendingDownloads;
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so progress updates change the same notification. The "audio_cache"
	 * channel id must match the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder==null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * A registered map for the name is taken over and given this service's listeners. With
	 * hasCurrent set, the working map's entries are merged into it so nothing added before the
	 * switch is lost. Otherwise the working map, with hasCurrent, or else a fresh map is
	 * registered and a load is started. The LOADED handler calls this again with hasCurrent
	 * true, merging the fresh map into whatever is then registered.
	 */
	private void switchCache(final String filename, boolean hasCurrent)
	{
		AudioCacheMap newCache = findCache(filename);
		if(newCache!=null)
		{
			// Listeners are replaced because maps left in the registry by an earlier instance were
			// detached in its onDestroy.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusForwarder;
			if(hasCurrent && (cache!=null) && (newCache!=cache))
				newCache.merge(cache);
			cache = newCache;
		}
		else
		{
			if(!hasCurrent || (cache==null))
				cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);
			cache.statusListener = statusForwarder;
			registerCache(filename,cache);
			// The load is started only when no map was registered under the name. Its LOADED
			// result is applied only if the name is still current by then.
			loadCache(filename);
		}
		currentFilename = filename;
	}

	/**
	 * With a change at 1000 ms and a save that started at 900 ms, SAVED sets lastSaveTime to 900,
	 * and 1000 > 900 keeps the map unsaved. Equal times count as saved.
	 */
	private boolean hasChangedSinceSave()
	{
        return (lastChangeTime>lastSaveTime);
	}

	/**
	 * Called when the last download ends and from onDestroy, so catalog changes made by downloads
	 * get persisted.
	 */
	private void saveIfChanged()
	{
        if(hasChangedSinceSave())
		{
			startSaving(currentFilename,cache);
		}
	}

	/**
	 * Saves without checking for changes, but still goes through the guards in startSaving.
	 */
	private void saveCache(final String filename)
	{
		startSaving(filename,cache);
	}

	/**
	 * Used by setCurrentFile to persist the outgoing catalog under its own name before the working
	 * map is replaced.
	 */
	private void saveCurrent()
	{
		registerCache(currentFilename,cache);
		saveCache(currentFilename);
	}

	/**
	 * A request is dropped while a save for the same name is in flight, not queued. A request for
	 * a different name replaces pendingSaveName, so after that only the newer name's result is
	 * matched by AudioCacheSaverReceiver.
	 */
	private void startSaving(final String filename, final AudioCacheMap cache)
	{
		if((filename!=null) && (filename.length()>0) && (cache!=null) && !filename.equals(pendingSaveName))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			//the map is registered under the filename before the saver is started
			registerCache(filename,cache);
			intent.putExtra("com.fenmetec.extra.FILENAME", filename);
			// When SAVED arrives, AudioCacheSaverReceiver takes lastSaveTime from a TIMESTAMP
			// extra on it, or from the time of receipt if it has none.
			intent.putExtra("com.fenmetec.extra.TIMESTAMP", System.currentTimeMillis());
			pendingSaveName = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Deduplicated by name through pendingLoadName. Clearing queuedLoadName here stops the saver
	 * receiver from starting the same load again.
	 */
	final void loadCache(final String filename)
	{
		if((filename!=null) && (filename.length()>0) && !filename.equals(pendingLoadName))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.fenmetec.extra.FILENAME", filename);
			pendingLoadName = filename;
			startService(intent);
			if(filename.equals(queuedLoadName))
				queuedLoadName = "";
		}
	}

	/**
	 * This and the next three methods forward to the working map and do nothing once onDestroy has
	 * set it to null. Each change notifies statusForwarder, which marks the catalog unsaved.
	 */
	public final void setStatus(final String filename, final CacheItem.CacheState status)
	{
		if(cache!=null)
			cache.setStatus(filename, status);
	}

	public final void setProgress(final String filename, final int percent, final CacheItem.CacheState status)
	{
		if(cache!=null)
			cache.setProgress(filename,percent,status);
	}

	public final void setProgress(final String filename, final int percent)
	{
		if(cache!=null)
			cache.setProgress(filename,percent);
	}

	/**
	 * Sets the map's cached flag for the key. It does not touch the file on disk.
	 */
	public final void setComplete(final String filename, boolean completed)
	{
		if(cache!=null)
			cache.setCached(filename, completed);
	}

	/**
	 * This and the other broadcast helpers send through LocalBroadcastManager with
	 * CATEGORY_DEFAULT, so only receivers inside this app see them.
	 */
	final void broadcastLoaded(final String newFilename)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.LOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FILENAME",newFilename);
		broadcastManager.sendBroadcast(bcast);
	}

	final void broadcastCancelled(final String filename)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Carries an empty FILE and no message. It is used for save, load and download failures where
	 * no details exist.
	 */
	final void broadcastError()
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FILE", "");
        broadcastManager.sendBroadcast(bcast);
	}

	final void broadcastErrorMessage(final String fromUri, final String message)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.ERROR_MESSAGE", message);
		bcast.putExtra("com.fenmetec.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String filePath)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.ALREADY_IN_CACHE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
		bcast.putExtra("com.fenmetec.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(bcast);
	}

	final void broadcastDownloaded(final String fromUri, final String filePath)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.DOWNLOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
		bcast.putExtra("com.fenmetec.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(bcast);
	}

	final void broadcastDeleted(final String fromUri, final String filePath)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.DELETED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
		bcast.putExtra("com.fenmetec.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * ArraySet ignores duplicates, so a URI reported both at start and in DOWNLOADING is held
	 * once.
	 */
	private void addPendingDownload(final String fromUri)
	{
		if(pendingDownloads==null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(final String fromUri)
	{
		return ((pendingDownloads!=null) && (fromUri!=null) && pendingDownloads.contains(fromUri));
	}

	/**
	 * Requests a download with no overwrite and no autoplay.
	 */
	public final boolean download(final String fromUri)
	{
		return requestDownload(fromUri,false,false,null);
	}

	/**
	 * Returns true when a download is already pending, when the item is cached and its file still
	 * exists, or when a new download was started. Returns false when there is no working map, the
	 * URI is empty, or caching is disabled.
	 */
	public final boolean requestDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if(isPending(fromUri) == true) // if there's a download already pending, there's nothing left for us to do
			return true;
		if((cache!=null) && (fromUri!=null) && (fromUri.length()>0))
		{
			//already cached and the file is still there
			if(!overwrite && cache.isCached(fromUri))
			{
				// If the stored file is gone, the checks fall through and the item is downloaded
				// again rather than reported as cached.
				String cachedPath = cache.getFilePath(fromUri);
				if(new File(cachedPath).exists())
				{
					cache.setStatus(fromUri,CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri,cachedPath);
					return true;
				}
			}
			//if caching is available
			if(CachePrefs.isCachingEnabled())
			{
				// Setting QUEUED fires statusForwarder, which marks the catalog unsaved and
				// broadcasts STATUS_CHANGE before the download starts.
				cache.setStatus(fromUri,CacheItem.CacheState.QUEUED);
				//make sure the cache directory exists
				new File(cache.getDirectory()).mkdirs();
				// The path is stored in the map first, so the TO_PATH sent below is the same value
				// the map will report.
				String filePath = cache.buildFilePath(fromUri);
				cache.setFilePath(fromUri,filePath);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
				intent.putExtra("com.fenmetec.extra.TO_PATH", cache.getFilePath(fromUri));
	    		intent.putExtra("com.fenmetec.extra.ACCEPT_HEADER","audio/*");
				intent.putExtra("com.fenmetec.extra.AUTOPLAY",autoPlay);
				//tells the receiver which cache file this download belongs to
				intent.putExtra("com.fenmetec.extra.AUDIO_CACHE_FILENAME",currentFilename);
				intent.putExtra("com.fenmetec.extra.TIMESTAMP",System.currentTimeMillis());
				if(autoPlayIntent!=null)
					intent.putExtra("com.fenmetec.extra.AUTOPLAY_INTENT",autoPlayIntent);
				intent.putExtra("com.fenmetec.extra.OVERWRITE",false);
				// A response typed text/html is listed as unacceptable, so an HTML page served in
				// place of the audio is not cached as the file.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.fenmetec.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
				// Only a download really started adds one to activeDownloads and goes foreground.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);

				// Added after startService, and activeDownloads was raised just before; the
				// receivers undo both when the download ends.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. No state changes here: the outcome
	 * comes back as a CANCELLED broadcast that FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if((cache==null) || (fromUri==null) || (fromUri.length()<=0))
			return;
		CacheItem.CacheState status = cache.getStatus(fromUri);
		if((status==CacheItem.CacheState.QUEUED) || (status==CacheItem.CacheState.DOWNLOADING))
		{
			Intent intent = new Intent("com.fenmetec.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
			intent.putExtra("com.fenmetec.extra.TIMESTAMP",System.currentTimeMillis());
            intent.putExtra("com.fenmetec.extra.AUDIO_CACHE_FILENAME",currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever the item was cached and caching is enabled, even though the file is
	 * deleted later on a FileDeleter task. The outcome comes back through the callback.
	 */
	public final boolean deleteCache(final String key)
	{
		if((cache==null) || (key==null) || (key.length()<=0) || !CachePrefs.isCachingEnabled() || (cache.isCached(key) == false))
			return false;
		final String path = cache.getFilePath(key);
		// The callback updates the map that held the entry when deletion began, even if
		// setCurrentFile has since switched the working map.
		final AudioCacheMap map = cache;
		if((path!=null) && (path.length()>0))
		{
			if(new File(path).exists())
				new FileDeleter(new FileDeleter.DeleteCallback(){
					@Override public void onDeleteResult(boolean result)
					{
						if(result)
						{
							map.setCached(key,false);
							map.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key,path);
						}
						else
						{
							String msg = getString(R.string.unable_to_delete_file, path);
							broadcastErrorMessage(key,msg);
						}
					}
				}).execute(path);
			else
			{
				cache.setCached(key,false);
				cache.setStatus(key, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * newFilename must be non-null. An empty name is ignored, and a name equal to the current one
	 * changes nothing.
	 */
	public final void setCurrentFile(final String newFilename)
	{
		if(newFilename.length()>0)
		{
			//if there's a valid map, save it before continuing
			if(cache!=null)
			{
				if(newFilename.equals(currentFilename))//already set, no change
					return;
				if((currentFilename==null) || (currentFilename.length()<=0))//no current file yet, merge the current map into the new one
				{
					switchCache(newFilename,true);
					return;
				}
				// Saves and registers the outgoing catalog before switchCache replaces the working
				// map. When the working map is null, as after onDestroy, the switch happens
				// without saving.
				saveCurrent();
			}
			switchCache(newFilename,false);
		}
	}
	
	/**
	 * The read methods below return empty defaults while no working map exists.
	 */
	public final CacheItem getItem(String id)
	{
		return ((cache!=null) ? cache.getItem(id) : CacheItem.empty());
	}
	
	public final boolean hasEntry(String id)
	{
		return (cache!=null ? cache.hasEntry(id) : false);
	}
	
	public final boolean isCached(final String key)
	{
		return (cache!=null) ? cache.isCached(key) : false;
	}

	public final String cacheDirectory()
	{
		return (cache!=null) ? cache.getDirectory() : "";
	}

	public final String getFilePath(final String key)
	{
		return (cache!=null) ? cache.getFilePath(key) : "";
	}

	public final String getExtra(final String key)
	{
		return (cache!=null) ? cache.getExtra(key) : "";
	}

	/**
	 * Stores a track's saved play position, in milliseconds, in its entry.
	 */
	public final void setPosition(final String key, final int position)
	{
		if(cache!=null)
			cache.setPosition(key, position);
	}

	/**
	 * The path of a cached file from the name stored in its entry: an absolute path as it is, a
	 * bare name under cacheDirectory().
	 */
	public final String getCacheFilePath(final String name)
	{
		return new File(name).isAbsolute() ? name : new File(cacheDirectory(), name).getPath();
	}
	
	/**
	 * filename must be non-null. The load carries MERGE_AND_DELETE, and AudioCacheLoaderReceiver
	 * merges the working map into the loaded catalog and then deletes that catalog's file.
	 * pendingLoadName is not set, so repeated calls are not deduplicated.
	 */
	public final void mergeAndDelete(String filename)
	{
		if(filename.length()>0)
		{
			//don't reload a cache we already know is not there!
			if(!isNotFound(this,filename))
			{
				//check to make sure we're not merging and deleting the current file
				if(!filename.equals(currentFilename))
				{
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.fenmetec.extra.FILENAME", filename);
					intent.putExtra("com.fenmetec.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Sends STATUS_CHANGE with the state's enum name and then calls externalListener if one is
	 * set.
	 */
	private void broadcastStatusChange(final CacheItem.CacheState status, final String id)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.fenmetec.AudioCache.broadcast.STATUS_CHANGE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.fenmetec.extra.STATUS", status.name());
		bcast.putExtra("com.fenmetec.extra.FILE", id);
		broadcastManager.sendBroadcast(bcast);
		if(externalListener!=null)
			externalListener.onStatusChanged(id, status);
	}

	/**
	 * Each status change on the working map stamps lastChangeTime, and this is how map edits make
	 * hasChangedSinceSave true.
	 */
	private CacheBinding.StatusListener statusForwarder = new CacheBinding.StatusListener()
	{
		@Override public final void onStatusChanged(String id, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(status, id);
		}
	};
	
	@Override public IBinder onBind(Intent intent)
	{
		// A new binder is returned on every bind, giving the client this service as its
		// CacheBinding.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, instead of onBind, when clients bind again
		// later.
		return true;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// These static fields must be set before any map resolves paths or checks caching
		// preferences. The directory is an "audio" folder under the app's cache directory.
		CachePrefs.context = getApplicationContext();
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel is created with low
		// importance and no lights, vibration or badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the working map when it is missing or is the shared EMPTY map, then attaches
		// statusForwarder, which was still null when the field initializer ran.
		if((cache==null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(cacheCapacity(), deleteListener);
		cache.statusListener = statusForwarder;

		if(downloaderReceiver==null)
		{
			IntentFilter downloaderReceiverFilter = new IntentFilter("com.fenmetec.FileDownloader.broadcast.DOWNLOADED");
			downloaderReceiverFilter.addAction("com.fenmetec.FileDownloader.broadcast.DOWNLOADING");
			downloaderReceiverFilter.addAction("com.fenmetec.FileDownloader.broadcast.PROGRESS");
			downloaderReceiverFilter.addAction("com.fenmetec.FileDownloader.broadcast.CANCELLED");
			downloaderReceiverFilter.addAction("com.fenmetec.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null)
				broadcastManager.registerReceiver(downloaderReceiver,downloaderReceiverFilter);
		}
		if(saverReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenmetec.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenmetec.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null)
			{
				broadcastManager.registerReceiver(saverReceiver,filter);
				// Starting with an empty name means no save counts as in flight.
				pendingSaveName = "";
			}
		}
		if(loaderReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenmetec.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fenmetec.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenmetec.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null)
			{
				broadcastManager.registerReceiver(loaderReceiver,filter);
				pendingLoadName = "";
			}
		}
		if(updaterReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenmetec.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenmetec.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null)
				broadcastManager.registerReceiver(updaterReceiver,filter);
		}
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The intent is read without a null check. START_NOT_STICKY means Android does not restart the
	 * service with a null intent after killing it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(!action.equals(ACTION_START))
		{
			if(action.equals(ACTION_SAVE_CACHE))
			{
				String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
				// A save or load request with no FILENAME falls back to the current catalog. If no
				// catalog is current, the name stays empty and startSaving or loadCache ignores
				// it.
				if(((filename==null) || (filename.length()==0)) && ((currentFilename!=null) && (currentFilename.length()>0)))
					filename = currentFilename;
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				if(!onlyIfChanged || hasChangedSinceSave())
					saveCache(filename);
			}
			else if(action.equals(ACTION_LOAD_CACHE))
			{
				String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
				if(((filename==null) || (filename.length()==0)) && ((currentFilename!=null) && (currentFilename.length()>0)))
					filename = currentFilename;
				loadCache(filename);
			}
			else if(action.equals(ACTION_SET_ITEM))
			{
				//nothing is done for this action
			}
			else if(action.equals(ACTION_DOWNLOAD))
			{
				requestDownload(intent.getStringExtra("com.fenmetec.extra.FROM_URI"),
								intent.getBooleanExtra("com.fenmetec.extra.OVERWRITE", false),
								intent.getBooleanExtra("com.fenmetec.extra.AUTOPLAY", false),
								intent.getParcelableExtra("com.fenmetec.extra.AUTOPLAY_INTENT"));
			}
			else if(action.equals(ACTION_DELETE))
			{
				deleteCache(intent.getStringExtra("com.fenmetec.extra.FROM_URI"));
			}
		}
		return START_NOT_STICKY;
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered before the final save, so the saver's result is never received
	 * here and lastSaveTime is not updated. The listeners of every registered map are then
	 * detached because the maps stay in the static registry after this instance is gone.
	 */
	@Override public void onDestroy()
	{
		if(downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if(loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if(updaterReceiver!=null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before the listeners are removed and the working map is set to null, so the final
		// save still sees the catalog.
		saveIfChanged();
		if(cache!=null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		if(cacheRegistry!=null)
			for(AudioCacheMap map : cacheRegistry.values())
			{
				map.statusListener = null;
				map.deleteListener = null;
			}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Handles the AudioCacheUpdater results sent after a download that finished for a catalog
	 * other than the current one; KEY holds the source URI. Only a URI still pending adjusts the
	 * download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenmetec.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.fenmetec.extra.KEY");
				if((fromURI==null) || (fromURI.length()<=0))//we have a fromURI from which this cache item came?
					return;
				String filePath = intent.getStringExtra("com.fenmetec.extra.PATH");
				boolean autoPlay = intent.getBooleanExtra("com.fenmetec.extra.AUTOPLAY",false);
				if(autoPlay)//auto-play indicated?
				{
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenmetec.extra.AUTOPLAY_INTENT");
					if(autoPlayIntent!=null)
						try
						{
							autoPlayIntent.send();
						}
						catch(PendingIntent.CanceledException e)
						{
						}
				}
				//if waiting on this download
				if(isPending(fromURI))
				{
					if(pendingDownloads!=null)
					{
						pendingDownloads.remove(fromURI);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					//notify in-app listeners
					broadcastDownloaded(fromURI,filePath);
					--activeDownloads;
					if(activeDownloads<=0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return;
				}
				//otherwise just notify listeners
				broadcastDownloaded(fromURI, filePath);
			}
			else if("com.fenmetec.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.fenmetec.extra.KEY");
				if((fromURI==null) || (fromURI.length()<=0))
					return;
				if(isPending(fromURI))
				{
					if(pendingDownloads!=null)
					{
						pendingDownloads.remove(fromURI);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if(activeDownloads<=0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.fenmetec.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.fenmetec.extra.KEY");
				if((fromURI==null) || (fromURI.length()<=0))
					return;
				if(isPending(fromURI))
				{
					if(pendingDownloads!=null)
					{
						pendingDownloads.remove(fromURI);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if(activeDownloads<=0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
    /**
     * isCurrent compares the catalog named in the broadcast with currentFilename at the moment it
     * is received. Events for other catalogs are still applied when the working map happens to
     * hold an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
	        String filename = intent.getStringExtra("com.fenmetec.extra.AUDIO_CACHE_FILENAME");
	        boolean isCurrent = ((filename!=null) && filename.equals(currentFilename));
            if("com.fenmetec.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fenmetec.extra.FROM_URI");
                if((fromUri!=null) && (fromUri.length()>0))
                {
                	if(isCurrent || cache.hasEntry(fromUri))
					{
						String filePath = intent.getStringExtra("com.fenmetec.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Records the URI as pending even when this service did not start the
						// download, so its later result is matched.
						addPendingDownload(fromUri);
						Intent bcast = new Intent();
						bcast.setAction("com.fenmetec.AudioCache.broadcast.DOWNLOADING");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.fenmetec.extra.FROM_URI", fromUri);
						bcast.putExtra("com.fenmetec.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(bcast);
					}
                }
            }
            else if("com.fenmetec.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fenmetec.extra.FROM_URI");
                if((fromUri!=null) && (fromUri.length()>0))
                {
                	if(isCurrent || cache.hasEntry(fromUri))
					{
						String filePath = intent.getStringExtra("com.fenmetec.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.fenmetec.extra.AUTOPLAY",false);
						if(autoPlay)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenmetec.extra.AUTOPLAY_INTENT");
							if(autoPlayIntent!=null)
								try
								{
									autoPlayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
						}
						// Computed before the URI is removed from pendingDownloads. After the
						// removal isPending would be false, and activeDownloads would never fall.
						boolean doneProcessingForeground = (isCurrent || isPending(fromUri));
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);
						if(doneProcessingForeground)
						{
							--activeDownloads;
							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
	                // For another catalog, the result is passed to AudioCacheUpdater with all
	                // original extras, plus KEY and PATH, so that catalog records the file. The
	                // reply arrives at AudioCacheUpdaterReceiver.
	                if(!isCurrent)
	                {
	    				String path = intent.getStringExtra("com.fenmetec.extra.TO_PATH");
	    				if(((filename!=null) && (filename.length()>0)) && ((fromUri!=null) && (fromUri.length()>0)) && ((path!=null) && (path.length()>0)))
	    				{
	    					Intent updateIntent = new Intent("com.fenmetec.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
	    					if(intent!=null)
	    						updateIntent.putExtras(intent.getExtras());
	    					updateIntent.putExtra("com.fenmetec.extra.AUDIO_CACHE_FILENAME", filename);
	    					updateIntent.putExtra("com.fenmetec.extra.KEY", fromUri);
	    					updateIntent.putExtra("com.fenmetec.extra.PATH", path);
	    					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
	    				}
	                }
                }
            }
            else if("com.fenmetec.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fenmetec.extra.FROM_URI");
                if((fromUri!=null) && (fromUri.length()>0))
                {
                	if(isCurrent || cache.hasEntry(fromUri))
					{
						long currentBytes = intent.getLongExtra("com.fenmetec.extra.PROGRESS_BYTES",0L);
						long totalBytes = intent.getLongExtra("com.fenmetec.extra.TOTAL_BYTES",0L);
						String path = intent.getStringExtra("com.fenmetec.extra.TO_PATH");
						// The file name after the last '/' is shown, or after the last '\' if
						// there is no '/'. For example, "x/y/a.mp3" gives "a.mp3", a path without
						// separators is used whole, and a null path shows nothing.
						String displayName = "";
						if(path!=null)
						{
							int sepLoc = path.lastIndexOf('/');
							if(sepLoc<0)
								sepLoc = path.lastIndexOf('\\');
							if(sepLoc>=0)
								displayName = path.substring(sepLoc + 1);
							else
								displayName = path;
						}
					    Notification notification = getNotificationBuilder()
							    .setContentText(displayName)
							    .setProgress((int) totalBytes, (int) currentBytes, false)
							    .build();
					    // Uses the foreground notification's id, so progress replaces the text of
					    // the notification started in requestDownload.
					    notificationManager.notify(R.id.audio_download_notification, notification);
					}
                }
            }
            else if("com.fenmetec.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fenmetec.extra.FROM_URI");
                if((fromUri!=null) && (fromUri.length()>0))
                {
                	// A download still pending ends here also when its catalog is no longer current.
                	if(isCurrent || cache.hasEntry(fromUri) || isPending(fromUri))
					{
						// Status is set only when the working map can hold it. The pending and
						// counter bookkeeping below still runs for a URI that is only pending.
						if(isCurrent || cache.hasEntry(fromUri))
							cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						boolean doneProcessingForeground = (isCurrent || isPending(fromUri));
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						if(doneProcessingForeground)
						{
							--activeDownloads;
							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
                }
            }
            else if("com.fenmetec.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fenmetec.extra.FROM_URI");
                if((fromUri!=null) && (fromUri.length()>0))
                {
                	// A download still pending ends here also when its catalog is no longer current.
                	if(isCurrent || cache.hasEntry(fromUri) || isPending(fromUri))
					{
						if(isCurrent || cache.hasEntry(fromUri))
							cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// Errors that carry a message are broadcast with it and the URI. Errors
						// without one go out through broadcastError with an empty FILE.
						String errorMessage = intent.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE");
						if((errorMessage!=null) && (errorMessage.length()>0))
							broadcastErrorMessage(fromUri, errorMessage);
						else
                            broadcastError();
						boolean doneProcessingForeground = (isCurrent || isPending(fromUri));
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						if(doneProcessingForeground)
						{
							--activeDownloads;
							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
                }
            }
        }
    }

	/**
	 * Only results whose FILENAME equals pendingSaveName are acted on. Whatever the outcome, the
	 * save counts as finished and a queued load can then start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenmetec.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
				if(filename == null)
					return;
				if(filename.equals(pendingSaveName))
				{
					// This is the timestamp taken when the save started, not when it finished, so
					// changes made while the save ran stay unsaved.
					lastSaveTime = intent.getLongExtra("com.fenmetec.extra.TIMESTAMP", System.currentTimeMillis());
					Intent bcast = new Intent();
					bcast.setAction("com.fenmetec.AudioCache.broadcast.SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.fenmetec.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(bcast);
					pendingSaveName = "";
					if((queuedLoadName!=null) && (queuedLoadName.length()>0))
					{
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
			else if("com.fenmetec.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
				if(filename == null)
					return;
				if(filename.equals(pendingSaveName))
				{
					broadcastCancelled(filename);
					pendingSaveName = "";
					if((queuedLoadName!=null) && (queuedLoadName.length()>0))
					{
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
			else if("com.fenmetec.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
				if(filename == null)
					return;
				if(filename.equals(pendingSaveName))
				{
					broadcastError();
					pendingSaveName = "";
					if((queuedLoadName!=null) && (queuedLoadName.length()>0))
					{
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
    /**
     * LOADED results come in two kinds, told apart by MERGE_AND_DELETE. A plain load becomes the
     * current catalog, and a merge load absorbs the working map and deletes its own file.
     * FILE_NOT_FOUND and ERROR for merge loads never reach the pending-load bookkeeping.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fenmetec.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
                if((filename!=null) && (filename.length()>0))
                {
                	if(intent.getBooleanExtra("com.fenmetec.extra.MERGE_AND_DELETE",false))
	                {
						boolean reactivate = false;
						if((filename.length()>0) && !filename.equals(currentFilename))
						{
							// The map registered under the loaded name is read. If none is
							// registered, the result changes nothing and LOADED is not
							// rebroadcast.
							AudioCacheMap newCache = findCache(filename);
							if(newCache!=null)
							{
								if(newCache!=null)
								{
									newCache.deleteListener = deleteListener;
									newCache.statusListener = statusForwarder;
									// The working map's entries are merged into the loaded map.
									// The result becomes the working map and is registered under
									// the current catalog name, so the current catalog now holds
									// both sets of entries.
									if((newCache!=cache) && (cache!=null))
										newCache.merge(cache);
									cache = newCache;
									registerCache(currentFilename,cache);
								}
								reactivate = true;
				                // The merged catalog's file, in the app's private files directory,
				                // is deleted on a FileDeleter task, and the outcome is ignored.
				                File catalogFile = getFileStreamPath(filename);
				                String path = catalogFile.getAbsolutePath();
				                if(catalogFile.exists())
				                	new FileDeleter(new FileDeleter.DeleteCallback(){@Override public void onDeleteResult(boolean result){}}).execute(path);
				                //prevent useless reattempts
				                markNotFound(AudioCacheService.this, filename);
	           	                //no longer needed; it's all in the current catalog now
								if(filename!=null)
								{
									if((filename.length()>0) && (cacheRegistry!=null))
										cacheRegistry.remove(filename);
								}
							}
						}
						if(reactivate)
						{
						    // Stamping the change time makes the next saveIfChanged write the
						    // merged catalog under the current name.
						    lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
						}
	                }
	                else
	                {
		                // A plain load is applied only if it is still for the current file.
		                // Results for a file that is no longer current are dropped, and end its
		                // pending load.
		                if(filename.equals(currentFilename))
		                {
		                	// Merges the working map into the map now registered for this name, so
		                	// items added before the load completed are kept.
		                	switchCache(filename,true);
		                	if(filename.equals(queuedLoadName))
		                		queuedLoadName = "";
		                    lastChangeTime = System.currentTimeMillis();
		                    broadcastLoaded(filename);
		                    pendingLoadName = "";
		                }
		                else if(filename.equals(pendingLoadName))
		                	pendingLoadName = "";
	                }
                }
            }
            else if("com.fenmetec.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
                if((filename!=null) && filename.equals(pendingLoadName))
                {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            else if("com.fenmetec.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
            	if(intent.getBooleanExtra("com.fenmetec.extra.MERGE_AND_DELETE",false))
                {
                	// For a merge load, a missing catalog is only marked so that mergeAndDelete
                	// skips it later. No error is broadcast.
                	markNotFound(AudioCacheService.this,filename);
                }
                else
                {
	                if((filename!=null) && filename.equals(pendingLoadName))
	                {
	                    broadcastError();
	                    pendingLoadName = "";
	                }
                }
            }
            else if("com.fenmetec.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
            	// Errors from merge loads are ignored. A plain load's error is broadcast only if
            	// it is the load still pending.
            	if(!intent.getBooleanExtra("com.fenmetec.extra.MERGE_AND_DELETE",false))
                {
	                if((filename!=null) && filename.equals(pendingLoadName))
	                {
	                    broadcastError();
	                    pendingLoadName = "";
	                }
                }
            }
        }
	}
}
