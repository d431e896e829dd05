/*
 * Android service that keeps an in-memory AudioCacheMap for one named cache file, starts audio
 * downloads, and hands loading, saving and out-of-map updates to separate services, reacting to
 * their local broadcasts. The four receivers registered in onCreate feed results back into the
 * current map and rebroadcast them as AudioCache events. Shared state ties the paths together:
 * currentFile and cacheMap name the active cache, loadingFile and savingFile block duplicate
 * requests, pendingDownloads and activeDownloads decide when the foreground notification can go,
 * and two timestamps track unsaved changes. A static registry keyed by cache file name holds maps
 * so other components can fetch them by name. The map is saved when the last tracked download ends
 * and again in onDestroy.
 */
package com.torvalin.djhaning;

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

/**
 * Clients reach this service in two ways: bound clients call the public methods through the
 * ServiceBinder returned by onBind, and started clients send the actions handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements CacheApi
{
	/**
	 * Capacity given to every AudioCacheMap this service creates: the field initializer, onCreate
	 * and switchCache all use it.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	
	// Cache map
	private static Map<String, AudioCacheMap> cacheMaps;
	
	// State variables
	String currentFile = "";
	/**
	 * Dirty tracking in wall-clock milliseconds: the map counts as unsaved only while
	 * lastChangeTime is strictly greater than lastSaveTime. Both start at 0, so a new service
	 * starts clean.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the cache file a load was last requested for; loadCache ignores a second request for
	 * the same name until a loader result broadcast resets it to "".
	 */
	private String loadingFile;
	/**
	 * Name of the cache file being saved; startSaving drops repeat requests for it, and saver
	 * broadcasts are acted on only when their file name equals it.
	 */
	private String savingFile;
	/**
	 * When non-empty, the saver receiver loads this file as soon as the current save ends, whether
	 * it succeeds, is cancelled or fails.
	 */
	private String pendingLoadFile = "";
	/**
	 * URIs handed to the downloader and not yet finished. It is null instead of empty, because
	 * removePendingDownload drops the set once it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of startDownload calls still holding the foreground notification; finishDownload
	 * removes the notification when this reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Built once and reused, so startDownload and the progress handler keep updating the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	// Broadcasting
	LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and
	 * onDestroy unregisters it and sets the field back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;

	// Delete listeners
	private AudioCacheMap.DeleteListener mapDeleteListener =
		new AudioCacheMap.DeleteListener()
		{
			// Turns a map's delete outcome into a DELETED broadcast on success or an ERROR
			// broadcast naming the path on failure. Every map this service adopts gets this
			// listener.
			@Override
			public final void onDeleted(final String fromUri, final String toPath, final boolean deleted)
			{
				if (deleted)
				{
					broadcastDeleted(fromUri, toPath);
				}
				else
				{
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
			}
		};

	// the current cache map
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
	/**
	 * When non-null, gets each status change after the local STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheApi.StatusListener externalListener;
	/**
	 * Attached to the active map. Every status change of an item marks the cache dirty and is
	 * rebroadcast with the item's URI and the status enum name.
	 */
	private CacheApi.StatusListener internalListener =
		new CacheApi.StatusListener()
		{
		@Override
		public final void onStatusChanged(final String uri, final CacheItem.CacheStatus status)
		{
			// Marking the change first ensures that any status change leads saveIfChanged to write
			// the map later.
			markChanged();

			// broadcast status change
			final Intent intent = new Intent();
			intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torvalin.djhaning.extra.STATUS", status.name());
			intent.putExtra("com.torvalin.djhaning.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(uri, status);
			}
		}
	};

	// Called to signal that in-memory contents differ from cache file
	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	// Called to signal that cache map was saved
	private void markSaved()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	// Reflects whether cache map is dirty
	private boolean hasUnsavedChanges()
	{
		// Equal timestamps read as saved. For example, a change and a save both stamped 5000 ms
		// give false.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The set is created on first use, and adding a URI that is already pending has no effect.
	 */
	private void addPendingDownload(final String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(uri);
	}

	/**
	 * Returns the text after the last '/', and looks for '\\' only when the path has no '/'. For
	 * example, "C:\\a\\b.mp3" gives "b.mp3", "x/y\\z.mp3" gives "y\\z.mp3", a bare name is
	 * returned as is and null gives "".
	 */
	private static String fileNameOf(final String path)
	{
		String fileName;
		if (path != null)
		{
			int iFile;
			iFile = path.lastIndexOf('/');
			if (iFile < 0)
			{
				iFile = path.lastIndexOf('\\');
			}

			if (iFile >= 0)
			{
				fileName = path.substring(iFile + 1);
			}
			else
			{
				fileName = path;
			}
		}
		else
		{
			fileName = "";
		}

		return fileName;
	}

	/**
	 * Releases one hold taken by showForegroundNotification. When the count reaches zero it is
	 * clamped there, so extra calls cannot push it negative, and the map is saved if dirty before
	 * the notification is dropped.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			// Save state when last download stops
			saveIfChanged();

			// Passing true also removes the notification from the status bar.
			stopForeground(true);
		}
	}

	private void broadcastAlreadyCached(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FROM_URI", uri);
		intent.putExtra("com.torvalin.djhaning.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set goes back to null once its last URI is removed, so isPending then returns false
	 * without any lookup.
	 */
	private void removePendingDownload(final String uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Uses the "audio_cache" channel; on Android O and above, onCreate registers that channel.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void showForegroundNotification(final Notification notification)
	{
		// Every non-pending startDownload call raises the count; finishDownload lowers it, at once
		// for calls that end as already cached, find no storage or get an empty uri, and clamps it
		// at zero.
		activeDownloads++;
		// The same notification id is used by the progress handler's notify call, so progress
		// updates replace this notification instead of adding new ones.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Does nothing for an empty or null name, a null map, or a name already being saved. The saver
	 * service receives only the file name, so the map is first registered under that name to make
	 * it available through getCacheMap.
	 */
	private void startSaving(final String sFileName, AudioCacheMap map)
	{
		if ((sFileName != null) && (sFileName.length() > 0) &&
			(map != null) && (sFileName.equals(savingFile) == false))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCacheMap(sFileName, map);

			intent.putExtra("com.torvalin.djhaning.extra.FILENAME", sFileName);
			// Set before the saver starts so that a second request for the same file is rejected
			// until a saver broadcast resets this field.
			savingFile = sFileName;

			// On Android O and above this starts the saver as a foreground service; below O,
			// ContextCompat falls back to startService.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Return audio cache map for specified cache file name
	 *
	 * @param sFileName the file name
	 * @return the audio cache map for the file
	 */
	public static AudioCacheMap getCacheMap(final String sFileName)
	{
		// Returns null for an empty name or before any map has been registered.
		if ((sFileName != null) && (sFileName.length() > 0) && (cacheMaps != null))
		{
			return (cacheMaps.get(sFileName));
		}
		return null;
	}

	/**
	 * Register audio cache map for the specified cache file, replacing as necessary
	 *
	 * @param sFileName the file name
	 * @param map the audio cache map
	 */
	public static void registerCacheMap(final String sFileName, AudioCacheMap map)
	{
		// A null map removes the entry instead of storing it, and empty names are ignored. This
		// matters because ConcurrentHashMap rejects null keys and null values.
		if ((sFileName == null) || sFileName.length() <= 0)
		{
			// nothing to do
		}
		else
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(sFileName, map);
				}
				else
				{
					cacheMaps.remove(sFileName);
				}
			}
		}
	}

	/**
	 * Key of a boolean flag in the private "AudioCacheService" SharedPreferences. For example,
	 * "a.cache" maps to "notfound_a.cache".
	 */
	private static String notFoundFile(String sFileName)
	{
		return ("notfound_" + sFileName);
	}

	/**
	 * Returns the flag written by markNotFound; an empty name, or a name with no stored flag,
	 * returns false.
	 */
	static boolean wasNotFound(Context context, String sFileName)
	{
		boolean notFound = false;
		if (sFileName.length() > 0)
		{
			SharedPreferences store =
				context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (store != null)
			{
				notFound = store.getBoolean(notFoundFile(sFileName), false);
			}
		}

		return notFound;
	}

	/**
	 * Only ever writes true, and apply() writes asynchronously, so a read in the same moment may
	 * still see the old value.
	 */
	private static void markNotFound(Context context, String sFileName)
	{
		if ((sFileName != null) && (sFileName.length() > 0))
		{
			SharedPreferences store =
				context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (store != null)
			{
				SharedPreferences.Editor editor = store.edit();
				if (editor != null)
				{
					editor.putBoolean(notFoundFile(sFileName), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Adopts the map registered under another cache file name as the current map, and returns
	 * false when no map is registered under that name or the name equals currentFile. For example,
	 * with currentFile "a", merging "b" merges the current map into b's map, registers the result
	 * under "a", deletes b's file, flags "b" as not found and drops "b" from the registry.
	 */
	private boolean mergeAndDelete(final String sFileName)
	{
		boolean merged = false;
		if ((sFileName != null) && (sFileName.length() > 0) && !sFileName.equals(currentFile))
		{
			AudioCacheMap otherCache = getCacheMap(sFileName);
			if (otherCache != null)
			{
				// The adopted map gets this service's listeners, so its deletes and status changes
				// are handled here from now on.
				otherCache.deleteListener = mapDeleteListener;
				otherCache.statusListener = internalListener;
				// Items from the map being replaced are merged into the adopted map first, so
				// nothing held in memory is lost when the maps are swapped.
				if ((otherCache != cacheMap) && (cacheMap != null))
				{
					otherCache.merge(cacheMap);
				}

				cacheMap = otherCache;
				registerCacheMap(currentFile, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				File cacheFile = AudioCacheService.this.getFileStreamPath(sFileName);
				String sFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists())
				{
					// The delete runs in the background and its outcome is ignored.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onResult(final boolean deleted)
						{
						}
					}).execute(sFilePath);
				}

				// The name is flagged even when no file was found on disk.
				markNotFound(this, sFileName);

				// Removing the entry means a later getCacheMap for this name returns null, so
				// switching to it would create a fresh map and load it from disk.
				if ((sFileName != null) && (sFileName.length() > 0) && (cacheMaps != null))
				{
					cacheMaps.remove(sFileName);
				}
				merged = true;
			}
		}

		return merged;
	}

	/**
	 * Empty names are ignored, and so is a name already being loaded. The result arrives later
	 * through AudioCacheLoaderReceiver. A matching pendingLoadFile is cleared here because the
	 * load it was waiting for has now started.
	 */
	private void loadCache(final String sFileName)
	{
		if ((sFileName != null) && (sFileName.length() > 0) && (sFileName.equals(loadingFile) == false))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvalin.djhaning.extra.FILENAME", sFileName);
			loadingFile = sFileName;

			startService(intent);

			if (sFileName.equals(pendingLoadFile))
			{
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFile; startSaving
	 * also registers the map under that name.
	 */
	final void saveCache(final String sFileName)
	{
		startSaving(sFileName, cacheMap);
	}

	/**
	 * Saves under currentFile only when dirty; startSaving ignores the call while currentFile is
	 * still empty.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Used for downloads tagged with a cache file other than currentFile. AudioCacheUpdater
	 * records the result in that file, and its result broadcasts come back to
	 * AudioCacheUpdaterReceiver. Nothing is sent if any of the three strings is empty.
	 */
	private void persistDownloaded(final String sFileName, final String sURI,
									final String sPath, final Intent intent)
	{
		if ((sFileName != null) && !sFileName.isEmpty() &&
			(sURI != null) && !sURI.isEmpty() &&
			(sPath != null) && !sPath.isEmpty())
		{
			// Add this download to cache update queue
			final Intent updaterIntent = new Intent("com.torvalin.djhaning.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);

			if (intent != null)
			{
				// All extras of the downloader broadcast are copied first, so the three puts below
				// override any keys they share and the autoplay extras carry through to the
				// updater's reply.
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.torvalin.djhaning.extra.AUDIO_CACHE_FILENAME", sFileName);
			updaterIntent.putExtra("com.torvalin.djhaning.extra.KEY", sURI);
			updaterIntent.putExtra("com.torvalin.djhaning.extra.PATH", sPath);

			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	final void broadcastDownloaded(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FROM_URI", uri);
		intent.putExtra("com.torvalin.djhaning.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FROM_URI", uri);
		intent.putExtra("com.torvalin.djhaning.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic failure with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String sFileName, final String sError)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.ERROR_MESSAGE", sError);
		intent.putExtra("com.torvalin.djhaning.extra.FILE", sFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String sFileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FILENAME", sFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String sFileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torvalin.djhaning.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.djhaning.extra.FILENAME", sFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/*
     * public methods
     */

	final boolean isPending(final String uri)
	{
		// A null URI is never pending.
		return ((pendingDownloads != null) &&
				(uri != null) &&
				pendingDownloads.contains(uri));
	}

	/**
	 * If no map is registered under the name, a new empty map is registered and loaded from disk,
	 * and the old map's contents are not carried over. The loader's LOADED broadcast later calls
	 * this again with isLoaded true, and that call adopts the registered map. A registered map
	 * that is a different object from the current one only gets the current items merged in when
	 * isLoaded is true. currentFile is set last on both paths.
	 */
	final void switchCache(final String sFileName, final boolean isLoaded)
	{
		AudioCacheMap newCache = getCacheMap(sFileName);
		if (newCache == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
			cacheMap.statusListener = internalListener;

			registerCacheMap(sFileName, cacheMap);
			loadCache(sFileName);
		}
		else
		{
			newCache.deleteListener = mapDeleteListener;
			newCache.statusListener = internalListener;

			if (isLoaded && (cacheMap != null) && (newCache != cacheMap))
			{
				newCache.merge(cacheMap);
			}

			cacheMap = newCache;
		}

		currentFile = sFileName;
	}

	/**
	 * These item setters and the getters below do nothing, or return a fallback, after onDestroy
	 * has set cacheMap to null.
	 */
	public final void setItemProgress(final String sFileName, final int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(sFileName, progress);
		}
	}

	public final void setItemProgressAndStatus(final String sFileName, final int progress,
									final CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(sFileName, progress, status);
		}
	}

	public final void setItemStatus(final String sFileName, final CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(sFileName, status);
		}
	}

	public final void setItemKeep(final String sFileName, final boolean keep)
	{
		if (cacheMap != null)
		{
			cacheMap.setKeep(sFileName, keep);
		}
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists, or when
	 * it was handed to the downloader. Returns false when there is no map, the URI is empty, or
	 * storage is unavailable. For example, with a cached URI, an existing file and overwrite
	 * false, the item becomes READY, ALREADY_IN_CACHE is broadcast, and the final check releases
	 * the hold taken at the start.
	 */
	public final boolean startDownload(final String uri, final boolean overwrite,
							final boolean autoPlay, final PendingIntent autoPlayIntent)
	{
		boolean started = false;
		// A duplicate request returns at once without touching the notification count, so one
		// download never holds the foreground notification twice.
		if (isPending(uri))
		{
			started = true;
		}
		else
		{
			final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

			// The foreground hold is taken before any check is made, so every later outcome must
			// release it, either below or in finishDownload.
			showForegroundNotification(notification);

			if ((cacheMap != null) && (uri != null) && (uri.length() > 0))
			{
				// With overwrite set, this check is skipped and the URI is downloaded again. A
				// cached entry whose file no longer exists also falls through to a fresh download.
				if (!overwrite && cacheMap.isCached(uri))
				{
					// Tell broadcasters that it's already cached
					final String path = cacheMap.getPath(uri);
					File downloaded = new File(path);
					if (downloaded.exists())
					{
						cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
						broadcastAlreadyCached(uri, path);
						started = true;
					}
				}

				if (!started)
				{
					if (CacheSettings.isStorageAvailable())
					{
						cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

						// Assure cache folder exists
						File cacheDir = new File(cacheMap.getDirectory());
						// mkdirs also returns false when the directory already exists, so its
						// result is not checked.
						cacheDir.mkdirs();

						// Set destination path in advance
						final String sPath = cacheMap.createPath(uri);
						cacheMap.setPath(uri, sPath);

						// Start the download
						final Intent downloadIntent = new Intent(this, FileDownloader.class);

						downloadIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", uri);
						downloadIntent.putExtra("com.torvalin.djhaning.extra.TO_PATH", cacheMap.getPath(uri));
						downloadIntent.putExtra("com.torvalin.djhaning.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra("com.torvalin.djhaning.extra.AUTOPLAY", autoPlay);
						// Downloader broadcasts are matched against currentFile through this
						// extra, so a completion that arrives after the service switches cache
						// files goes through persistDownloaded.
						downloadIntent.putExtra("com.torvalin.djhaning.extra.AUDIO_CACHE_FILENAME", currentFile);
						downloadIntent.putExtra("com.torvalin.djhaning.extra.TIMESTAMP", System.currentTimeMillis());

						if (autoPlayIntent != null)
						{
							downloadIntent.putExtra("com.torvalin.djhaning.extra.AUTOPLAY_INTENT", autoPlayIntent);
						}

						downloadIntent.putExtra("com.torvalin.djhaning.extra.OVERWRITE", false);

						ArrayList<String> unacceptableTypes = new ArrayList<String>();
						unacceptableTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.torvalin.djhaning.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableTypes);

						startService(downloadIntent);
						// The URI is marked pending only once the downloader has been started, so
						// the isPending check below keeps the hold for this download until a
						// result broadcast releases it.
						addPendingDownload(uri);

						// Download was started
						started = true;
					}
				}
			}

			// Only a download handed to the downloader ends in finishDownload; any other outcome
			// lowers the count here.
			if (!isPending(uri))
			{
				finishDownload();
			}
		}

		return started;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(final String uri)
	{
		return (startDownload(uri, false, false, null));
	}

	/**
	 * Returns true when storage is available and the item is cached, even though deleting the file
	 * finishes later and may fail. An existing file is deleted in the background, and the callback
	 * either resets the item and broadcasts DELETED or broadcasts an error. A missing file resets
	 * the item at once. A cached item with an empty path returns true without changing anything.
	 */
	public final boolean delete(final String sFileName)
	{
		boolean deletable = false;

		if ((cacheMap != null) && (sFileName != null) && (sFileName.length() > 0))
		{
			if (CacheSettings.isStorageAvailable())
			{
				if (cacheMap.isCached(sFileName))
				{
					final String sFilePath = cacheMap.getPath(sFileName);
					if ((sFilePath != null) && (sFilePath.length() > 0))
					{
						File f = new File(sFilePath);
						if (f.exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public void onResult(final boolean deleted)
								{
									if (deleted)
									{
										cacheMap.setKeep(sFileName, false);
										cacheMap.setStatus(sFileName, CacheItem.CacheStatus.READY);
										broadcastDeleted(sFileName, sFilePath);
									}
									else
									{
										broadcastErrorMessage(sFileName,
											getString(R.string.unable_to_delete_file, sFilePath));
									}
								}
							}).execute(sFilePath);
						}
						else
						{
							cacheMap.setKeep(sFileName, false);
							cacheMap.setStatus(sFileName, CacheItem.CacheStatus.READY);
						}
					}
					deletable = true;
				}

			}
		}

		return deletable;
	}

	public final String getCacheDirectory()
	{
		String dir = "";

		if (cacheMap != null)
		{
			dir = cacheMap.getDirectory();
		}

		return dir;
	}

	/**
	 * Falls back to CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(final String sFileName)
	{
		CacheItem item;

		if (cacheMap != null)
		{
			item = cacheMap.getItem(sFileName);
		}
		else
		{
			item = CacheItem.empty();
		}

		return item;
	}

	/**
	 * Asks the map's contains, whereas isCached below asks the map's isCached; both return false
	 * when there is no map.
	 */
	public final boolean isDownloaded(final String sFileName)
	{
		boolean downloaded = false;

		if (cacheMap != null)
		{
			downloaded = cacheMap.contains(sFileName);
		}

		return downloaded;
	}

	public final boolean isCached(final String sFileName)
	{
		boolean cached = false;

		if (cacheMap != null)
		{
			cached = cacheMap.isCached(sFileName);
		}

		return cached;
	}

	/**
	 * Returns "" when there is no map, and otherwise whatever the map holds for the key.
	 */
	public final String getCachedPath(final String sFileName)
	{
		String cachedPath = "";

		if (cacheMap != null)
		{
			cachedPath = cacheMap.getPath(sFileName);
		}

		return cachedPath;
	}

	public final String getCachePath(final String path)
	{
		// A stored path that is relative lies in the cache directory.
		File file = new File(path);
		// For example, "song.mp3" with cache directory "/data/c" gives "/data/c/song.mp3", while
		// "/sd/x.mp3" is returned unchanged.
		if (!file.isAbsolute())
		{
			file = new File(getCacheDirectory(), path);
		}

		return file.getPath();
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getFileName(final String sURI)
	{
		String fileName = "";

		if (cacheMap != null)
		{
			fileName = cacheMap.getFileName(sURI);
		}

		return fileName;
	}

	/*
     * Internal classes
     */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Acts only on broadcasts for the file named in savingFile, and every outcome clears
		 * savingFile and starts any pending load. Only SAVED calls markSaved, so after CANCELLED
		 * or ERROR the map stays dirty and the next saveIfChanged tries again.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torvalin.djhaning.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				if ((sFileName != null) && sFileName.equals(savingFile))
				{
					markSaved();

					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.torvalin.djhaning.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.torvalin.djhaning.extra.FILENAME", sFileName);
					broadcastManager.sendBroadcast(savedIntent);

					savingFile = "";

					// if saving completed due to file switch, trigger load
					if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
					{
						// loadCache also clears pendingLoadFile when it matches; clearing it here
						// as well covers a load that loadCache skipped because the same file was
						// already loading.
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.torvalin.djhaning.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				if ((sFileName != null) && sFileName.equals(savingFile))
				{
					broadcastCancelled(sFileName);

					savingFile = "";

					// if saving completed due to file switch, trigger load
					if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.torvalin.djhaning.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				if ((sFileName != null) && sFileName.equals(savingFile))
				{
					broadcastError();

					savingFile = "";

					// if saving completed due to file switch, trigger load
					if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED with MERGE_AND_DELETE adopts another file's map through mergeAndDelete. A plain
		 * LOADED is applied only when it names currentFile, so a load for a file the service has
		 * since switched away from is ignored.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torvalin.djhaning.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String sFilename = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				if ((sFilename != null) && (sFilename.length() > 0))
				{
					if (intent.getBooleanExtra("com.torvalin.djhaning.extra.MERGE_AND_DELETE", false))
					{
						if (mergeAndDelete(sFilename))
						{
							markChanged();
							broadcastLoaded(sFilename);
						}
					}
					else if (sFilename.equals(currentFile))
					{
						// isLoaded true adopts the map the loader registered and merges in items
						// added to the old map during the load.
						switchCache(sFilename, true);

						if (sFilename.equals(pendingLoadFile))
						{
							pendingLoadFile = "";
						}

						// Marking the cache dirty makes the merged result get written by the next
						// saveIfChanged.
						markChanged();
						broadcastLoaded(sFilename);
						loadingFile = "";
					}
				}
			}
			else if ("com.torvalin.djhaning.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String sFilename = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				// With the merge flag, a missing file only sets the not-found flag, which
				// wasNotFound reports from then on, and no error is broadcast.
				if (intent.getBooleanExtra("com.torvalin.djhaning.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, sFilename);
				}
				else if ((sFilename != null) && sFilename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.torvalin.djhaning.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				if ((sFileName != null) && sFileName.equals(loadingFile))
				{
					broadcastCancelled(sFileName);
					loadingFile = "";
				}
			}
			else if ("com.torvalin.djhaning.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
				// Errors from merge loads are not broadcast.
				if (!intent.getBooleanExtra("com.torvalin.djhaning.extra.MERGE_AND_DELETE", false) &&
					((sFileName != null) && sFileName.equals(loadingFile)))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * A downloader broadcast is handled when it is tagged with currentFile or when the current map
	 * already holds its URI. onDestroy unregisters this receiver before it sets cacheMap to null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			final String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.AUDIO_CACHE_FILENAME");
			final boolean downloadForCurrentService =
				(sFileName != null) && sFileName.equals(currentFile);

			if ("com.torvalin.djhaning.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI");
				if ((fromURI != null) && (fromURI.length() > 0) && 
					(downloadForCurrentService || cacheMap.contains(fromURI)))
				{
					final String toPath = intent.getStringExtra("com.torvalin.djhaning.extra.TO_PATH");
					cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(fromURI);

					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.torvalin.djhaning.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", fromURI);
					downloadingIntent.putExtra("com.torvalin.djhaning.extra.TO_PATH", toPath);

					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			// DOWNLOADING and DOWNLOADED are different actions, so at most one of these two blocks
			// runs for a given broadcast.
			if ("com.torvalin.djhaning.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI");
				if ((fromURI != null) && (fromURI.length() > 0))
				{
					// If the download is for the current service's cache map,
					// record completion now.
					// Otherwise, it's for another service's cache map; add
					// this download to cache update queue
					if (downloadForCurrentService || cacheMap.contains(fromURI))
					{
						final String toPath = intent.getStringExtra("com.torvalin.djhaning.extra.TO_PATH");

						// A finished download is marked to keep and set to DOWNLOADED.
						cacheMap.setKeep(fromURI, true);
						cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.torvalin.djhaning.extra.AUTOPLAY", false))
						{
							final PendingIntent autoPlayIntent =
								intent.getParcelableExtra("com.torvalin.djhaning.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before removePendingDownload, which would make isPending false.
						// Only downloads this service tracks release a foreground hold; a
						// completion for another file's URI that was never pending here leaves the
						// count alone.
						final boolean ownsDownload = downloadForCurrentService || isPending(fromURI);

						removePendingDownload(fromURI);
						broadcastDownloaded(fromURI, toPath);
						if (ownsDownload)
						{
							finishDownload();
						}
					}

					// If this download was for this service, no need to update cache map
					if (!downloadForCurrentService)
					{
						final String toPath = intent.getStringExtra("com.torvalin.djhaning.extra.TO_PATH");
						persistDownloaded(sFileName, fromURI, toPath, intent);
					}
				}
			}

			else if ("com.torvalin.djhaning.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI");
				if ((fromURI != null) && (fromURI.length() > 0) && 
					(downloadForCurrentService || cacheMap.contains(fromURI)))
				{
					// Byte counts default to 0 when absent. The builder is shared, so the progress
					// set here stays on the notification built by the next startDownload, which
					// resets only the text.
					final long lProgress =
						intent.getLongExtra("com.torvalin.djhaning.extra.PROGRESS_BYTES", 0l);
					final long lFileSize =
						intent.getLongExtra("com.torvalin.djhaning.extra.TOTAL_BYTES", 0l);

					final String sPath = intent.getStringExtra("com.torvalin.djhaning.extra.TO_PATH");
					final String sFile = ((sPath != null) ? fileNameOf(sPath) : "");
					final Notification notification = getNotificationBuilder()
						.setContentText(sFile)
						.setProgress((int) lFileSize, (int) lProgress, false)
						.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.torvalin.djhaning.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI");
				if ((fromURI != null) && (fromURI.length() > 0) &&
					(downloadForCurrentService || cacheMap.contains(fromURI)))
				{
					// The item is marked CANCELLED, but the foreground hold is released only if
					// the download belongs to this service.
					cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
					if (downloadForCurrentService || isPending(fromURI))
					{
						removePendingDownload(fromURI);
						finishDownload();
					}
				}
			}

			else if ("com.torvalin.djhaning.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI");
				if ((fromURI != null) && (fromURI.length() > 0) &&
					(downloadForCurrentService || cacheMap.contains(fromURI)))
				{
					// A broadcast that carries a message is sent without a FILE extra; without a
					// message, the generic error with an empty FILE is sent.
					cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);

					final String sError =
						intent.getStringExtra("com.torvalin.djhaning.extra.ERROR_MESSAGE");
					if ((sError != null) && (sError.length() > 0))
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.torvalin.djhaning.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.torvalin.djhaning.extra.ERROR_MESSAGE", sError);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					if (downloadForCurrentService || isPending(fromURI))
					{
						removePendingDownload(fromURI);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles results of persistDownloaded. SAVED broadcasts DOWNLOADED and fires any autoplay
	 * intent carried over from the downloader extras. For SAVED, CANCELLED and ERROR, the
	 * foreground hold is released only when the URI is pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torvalin.djhaning.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.KEY");
				if ((fromURI != null) && (fromURI.length() > 0))
				{
					final String toPath = intent.getStringExtra("com.torvalin.djhaning.extra.PATH");

					if (intent.getBooleanExtra("com.torvalin.djhaning.extra.AUTOPLAY", false))
					{
						final PendingIntent autoPlayIntent =
							intent.getParcelableExtra("com.torvalin.djhaning.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// As in the downloader receiver, ownership is read before the URI is removed
					// from the pending set.
					final boolean ownsDownload = isPending(fromURI);

					removePendingDownload(fromURI);
					broadcastDownloaded(fromURI, toPath);
					if (ownsDownload)
					{
						finishDownload();
					}
				}
			}

			else if ("com.torvalin.djhaning.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.KEY");
				if ((fromURI != null) && (fromURI.length() > 0) && isPending(fromURI))
				{
					removePendingDownload(fromURI);
					finishDownload();
				}
			}

			else if ("com.torvalin.djhaning.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.torvalin.djhaning.extra.KEY");
				if ((fromURI != null) && (fromURI.length() > 0) && isPending(fromURI))
				{
					removePendingDownload(fromURI);
					finishDownload();
				}
			}
		}
	}

	/*
	 * AudioCacheService methods
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Register the channel with the system
            final NotificationChannel downloadChannel =
				new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			// A hidden, quiet channel: secret on the lock screen, with no badge, lights or
			// vibration, and low importance so there is no sound.
			downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloadChannel.setShowBadge(false);
			downloadChannel.enableLights(false);
			downloadChannel.enableVibration(false);

            notificationManager.createNotificationChannel(downloadChannel);
        }

		// Create empty map until adequate data is supplied
		// Let client set specific contents in onStartCommand
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}

		// The field-initializer map receives only the delete listener through its constructor, so
		// the status listener is attached here.
		cacheMap.statusListener = internalListener;

		if (downloaderReceiver == null)
		{
			final IntentFilter downloadFilter =
				new IntentFilter("com.torvalin.djhaning.FileDownloader.broadcast.DOWNLOADED");

			// File downloading
			downloadFilter.addAction("com.torvalin.djhaning.FileDownloader.broadcast.DOWNLOADING");

			// Progress
			downloadFilter.addAction("com.torvalin.djhaning.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.torvalin.djhaning.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.torvalin.djhaning.FileDownloader.broadcast.ERROR");

			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null)
		{
			final IntentFilter saverFilter =
				new IntentFilter("com.torvalin.djhaning.AudioCacheSaver.broadcast.SAVED");

			saverFilter.addAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.ERROR");

			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// savingFile is reset when the receiver is registered, so no stale name blocks the
				// first save.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter =
					new IntentFilter("com.torvalin.djhaning.AudioCacheLoader.broadcast.LOADED");

			loaderFilter.addAction("com.torvalin.djhaning.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.torvalin.djhaning.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.torvalin.djhaning.AudioCacheLoader.broadcast.ERROR");

			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// loadingFile is likewise reset, so the first load request is not skipped.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter updaterFilter =
				new IntentFilter("com.torvalin.djhaning.AudioCacheUpdater.broadcast.SAVED");

			updaterFilter.addAction("com.torvalin.djhaning.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.torvalin.djhaning.AudioCacheUpdater.broadcast.ERROR");

			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so that no broadcast reaches cacheMap after it is set
		// to null below.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Ensure that the cache state is saved
		saveIfChanged();

		if (cacheMap != null)
		{
			// The map may outlive the service in the static registry, so its listeners are
			// detached to stop it calling into this destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	/**
	 * Only calls through to Service.onLowMemory; nothing cached is released.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Each action is handled once and the service is not restarted after being killed, as
		// START_NOT_STICKY below requests.
		final String action = intent.getAction();

		if (action.equals("com.torvalin.djhaning.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("com.torvalin.djhaning.AudioCache.action.SAVE_CACHE"))
		{
			String targetFile = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");

			// A missing or empty file name defaults to currentFile; if both are empty, saveCache
			// ignores the request.
			if (((targetFile == null) || (targetFile.length() == 0)) &&
				((currentFile != null) && (currentFile.length() > 0)))
			{
				// Default to current file as needed
				targetFile = currentFile;
			}

			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when the
			// map is dirty.
			if (!intent.getBooleanExtra("com.torvalin.djhaning.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveCache(targetFile);
			}
		}
		else if (action.equals("com.torvalin.djhaning.AudioCache.action.LOAD_CACHE"))
		{
			String sFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");

			if (((sFileName == null) || (sFileName.length() == 0)) &&
				((currentFile != null) && (currentFile.length() > 0)))
			{
				// Default to current file as needed
				sFileName = currentFile;
			}

			// loadCache ignores an empty name, which is the result when neither the extra nor
			// currentFile names a file.
			loadCache(sFileName);
		}
		else if (action.equals("com.torvalin.djhaning.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.torvalin.djhaning.AudioCache.action.DOWNLOAD"))
		{
			// The started flag is ignored; outcomes reach clients through the broadcasts.
			startDownload(intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI"),
					intent.getBooleanExtra("com.torvalin.djhaning.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.torvalin.djhaning.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.torvalin.djhaning.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.torvalin.djhaning.AudioCache.action.DELETE"))
		{
			// The FROM_URI extra serves as the item key passed to delete.
			delete(intent.getStringExtra("com.torvalin.djhaning.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}
}
