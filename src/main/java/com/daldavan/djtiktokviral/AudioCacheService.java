/*
 * Keeps an in-memory map of downloaded audio items for the current cache file and serves lookups,
 * downloads and deletes against it, while the loading, saving, downloading and updating happen in
 * other services it starts by intent. Those services report back through local broadcasts, which
 * four inner receivers turn into status changes on the map and into the service's own DOWNLOADED,
 * LOADED, SAVED, ERROR and similar broadcasts for the app. Maps for other cache file names are
 * kept in a static registry, so a switch away and back finds the same map, and loaded files can be
 * merged into the current one. Downloads in flight are tracked by a counter and a pending set that
 * keep a foreground notification up; when the count drops to zero the map is saved if it changed
 * since the last save, and the notification is removed.
 */
package com.daldavan.djtiktokviral;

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
 * Every public query or setter below delegates to cacheMap and falls back to an empty result when
 * cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Assigned in onCreate; all incoming and outgoing broadcasts go through this process-local
	 * manager, so none of them leave the app.
	 */
	LocalBroadcastManager broadcastManager;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * An empty name means no cache file is selected yet; switchCache and the SAVE_CACHE and
	 * LOAD_CACHE commands treat empty as "none".
	 */
	private String currentFile = "";
	/**
	 * Cleared whenever a load for the same name starts or completes, and loaded once any save in
	 * flight ends.
	 */
	private String nextFile = "";
	/**
	 * Name of the load in flight, or empty; loadCache ignores a second request for the same name
	 * until a loader broadcast clears it.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, or empty; saveFile ignores a second request for the same name
	 * until a saver broadcast clears it.
	 */
	private String savingFilename;
	private AudioCache.StatusListener statusListener;
	/**
	 * Wall-clock milliseconds of the last map change or load; compared with lastSaveTime to decide
	 * whether a save is needed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URIs this service is waiting on; kept null instead of empty so isPending and removePending
	 * can short-circuit.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification; raised once per
	 * startForegroundNotification and lowered by onDownloadFinished, never below zero.
	 */
	private int downloadCount;
	/**
	 * Turns the map's delete outcome into either a DELETED broadcast or an error broadcast naming
	 * the file that could not be removed.
	 */
	private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so cacheMapListener is already set here but
	 * mapStatusListener, declared further down, is still null; onCreate attaches the status
	 * listener afterwards.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);

	static int defaultCacheSize() {
		// Capacity passed to every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * Each call counts one more outstanding download; reusing the same notification id means
	 * repeated calls update one notification instead of stacking new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// records a download made for another cache file in that file
	private void markDownloaded(String audioCacheFilename, String key,
								String path, Intent originalIntent)
	{
		// Any missing filename, key or path means there is nothing to record, so no updater is
		// started.
		if (audioCacheFilename == null || audioCacheFilename.isEmpty()) {
			return;
		}
		if (key == null || key.isEmpty()) {
			return;
		}
		if (path == null || path.isEmpty()) {
			return;
		}
		// The original extras are copied first so autoplay and its pending intent travel along;
		// the three puts after it then override any same-named extras.
		Intent intent = new Intent("com.daldavan.djtiktokviral.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
		intent.putExtra("com.daldavan.djtiktokviral.extra.KEY", key);
		intent.putExtra("com.daldavan.djtiktokviral.extra.PATH", path);
		// Started as a foreground service so it may run from the background on newer platform
		// versions.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The map is registered under its name, and a null map removes that name; only the name
	 * travels in intents, so other components must look the map up here.
	 */
	public static void setCacheMap(String audioCacheFilename, AudioCacheMap map) {
		if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
			return;
		}
		if (cacheMaps == null) {
			// Created lazily; ConcurrentHashMap rejects null keys and values, which is why null
			// names and null maps are handled before any put.
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (map != null) {
			cacheMaps.put(audioCacheFilename, map);
		} else {
			cacheMaps.remove(audioCacheFilename);
		}
	}

	public static AudioCacheMap getCacheMap(String audioCacheFilename) {
		// Returns null for a null or empty name, before the registry exists, or when nothing is
		// registered under the name.
		AudioCacheMap map = null;
		if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(audioCacheFilename);
			}
		}
		return map;
	}

	/**
	 * Writes a "notfound_" flag per name to private preferences; mergeCache reads it so a file
	 * already reported missing or merged is not requested again. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String audioCacheFilename) {
		if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + audioCacheFilename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips a name that is already being saved, so repeated requests during one save start only
	 * one saver.
	 */
	private void saveFile(String audioCacheFilename, AudioCacheMap map) {
		if (audioCacheFilename != null &&
				audioCacheFilename.length() > 0 &&
				map != null &&
				!audioCacheFilename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map must be registered before the saver starts, since the intent carries only
			// the filename.
			setCacheMap(audioCacheFilename, map);
			intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
			savingFilename = audioCacheFilename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered under this name, an empty map (with makeCurrent, the current map) is
	 * registered and the loader is started. When LOADED arrives for the current file, this runs
	 * again with makeCurrent true and takes whatever map is registered by then. With makeCurrent
	 * set, a different registered map is merged with the previous current map before replacing it.
	 */
	private void setCurrentFile(String audioCacheFilename, boolean makeCurrent) {
		AudioCacheMap map = getCacheMap(audioCacheFilename);
		if (map == null) {
			// With makeCurrent set, the existing map is kept as the placeholder so its items
			// survive until the loaded map arrives and absorbs them.
			if (!makeCurrent || cacheMap == null) {
				cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);
			}
			cacheMap.statusListener = mapStatusListener;
			setCacheMap(audioCacheFilename, cacheMap);
			loadCache(audioCacheFilename);
		} else {
			map.deleteListener = cacheMapListener;
			map.statusListener = mapStatusListener;
			// Merging only when the registered map differs avoids merging a map into itself when
			// the placeholder is still the registered one.
			if (makeCurrent && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// currentFile changes even while a load is still running, so a late LOADED for the old
		// name is ignored by the loader receiver.
		currentFile = audioCacheFilename;
	}

	// merges a loaded cache file into the current map, then deletes that file
	private boolean mergeAndDelete(String audioCacheFilename) {
		// Returns true only when a map for that name was registered and merged; the current file
		// itself is never merged into itself.
		boolean result = false;
		if (audioCacheFilename != null &&
				audioCacheFilename.length() > 0 &&
				!audioCacheFilename.equals(currentFile))
		{
			AudioCacheMap map = getCacheMap(audioCacheFilename);
			if (map != null) {
				map.deleteListener = cacheMapListener;
				map.statusListener = mapStatusListener;
				// The current map's entries are merged into the loaded map, which then becomes
				// current and is re-registered under currentFile, not under the merged name.
				if (map != cacheMap && cacheMap != null) {
					map.merge(cacheMap);
				}
				cacheMap = map;
				setCacheMap(currentFile, cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the loader reads cache files from.
				File f = getFileStreamPath(audioCacheFilename);
				String path = f.getAbsolutePath();
				if (f.exists()) {
					// The deletion result is not used; the not-found flag below keeps the file
					// from being merged again either way.
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
						@Override
						public final void onComplete(boolean success) {
						}
					});
					deleteTask.execute(path);
				}
				// Flagging the name makes later mergeCache calls skip it, even if the file
				// deletion above did not happen.
				markNotFound(this, audioCacheFilename);
				if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
					if (cacheMaps != null) {
						// Dropping the registry entry keeps only currentFile pointing at the
						// merged map.
						cacheMaps.remove(audioCacheFilename);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Saves the current map under currentFile only if something changed since the last successful
	 * save.
	 */
	private void saveIfNeeded() {
		if (isSaveNeeded()) {
			saveFile(currentFile, cacheMap);
		}
	}

	/**
	 * Tells the app the requested URI already has a file on disk, so no download is started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at zero, so no save is needed until the first change; a change at 5000 ms
	 * after a save at 4000 ms makes this true.
	 */
	private boolean isSaveNeeded() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused; callers change only the content text and progress, so the title, icon
	 * and silent, ongoing settings stay the same for every update.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Resets the set to null once the last URI leaves it.
	 */
	private void removePending(String path) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(path);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * When the last outstanding download ends, the map is saved if it changed and the foreground
	 * notification is removed (true removes it). Clamping at zero keeps extra finish calls from
	 * making the next download start below one.
	 */
	private void onDownloadFinished() {
		downloadCount--;
		if (downloadCount <= 0) {
			downloadCount = 0;
			saveIfNeeded();
			stopForeground(true);
		}
	}

	static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		int index = url.lastIndexOf('/');
		if (index < 0) {
			index = url.lastIndexOf('\\');
		}
		if (index >= 0) {
			url = url.substring(index + 1);
		}
		return url;
	}

	/**
	 * Saves the current map under the given name; saveFile ignores an empty name.
	 */
	private void saveCache(String fileName) {
		saveFile(fileName, cacheMap);
	}

	/**
	 * ArraySet is used for the small set of in-flight URIs; adding an existing URI changes
	 * nothing.
	 */
	private void addPending(String path) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(path);
	}

	/**
	 * Only the name is sent; the loader result comes back as a LOADED, CANCELLED, FILE_NOT_FOUND
	 * or ERROR broadcast handled by AudioCacheLoaderReceiver.
	 */
	final void loadCache(String audioCacheFilename) {
		if (audioCacheFilename != null &&
				audioCacheFilename.length() > 0 &&
				!audioCacheFilename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
			loadingFilename = audioCacheFilename;
			startService(intent);
			// A queued next file that is now being loaded no longer needs loading after a save.
			if (audioCacheFilename.equals(nextFile)) {
				nextFile = "";
			}
		}
	}

	/**
	 * Progress and status setters are ignored when there is no map.
	 */
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	public final void setSizeAndStatus(String uri, int fileSize, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setSizeAndStatus(uri, fileSize, status);
		}
	}

	public final void setStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final void setDownloaded(String uri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Handles FileDownloader broadcasts; isCurrent tells whether the download was started for the
	 * file that is current now, since a switch may have happened while it ran.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

			if ("com.daldavan.djtiktokviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// A download for another cache file is still reflected here when its URI also
					// exists in the current map.
					if (isCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// A DOWNLOADING report also marks the URI pending, so its later
						// DOWNLOADED, CANCELLED or ERROR report decrements the counter.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.daldavan.djtiktokviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// For the current file the counter is always decremented; for another file
					// only if this service is still waiting on the URI, so downloads it never
					// counted do not lower the count.
					boolean decrement = isCurrent;
					if (isCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The autoplay pending intent is fired once the file is ready; a cancelled
						// pending intent is ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						if (!isCurrent) {
							if (isPending(fromUri)) {
								decrement = true;
							}
						}
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (decrement) {
							onDownloadFinished();
						}
					}
					// A download tagged with another cache file is also recorded in that file
					// through the updater, whether or not the current map holds the URI.
					if (!isCurrent) {
						// the download belongs to another cache file; update that file
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						markDownloaded(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			}
			if ("com.daldavan.djtiktokviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						// Byte counts arrive as longs and are narrowed to int for the notification
						// progress bar.
						long progress = intent.getLongExtra("com.daldavan.djtiktokviral.extra.PROGRESS_BYTES", 0);
						long total    = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName = toPath != null ? getFileName(toPath) : "";
						NotificationCompat.Builder builder = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)total, (int)progress, false);
						Notification notification = builder.build();
						// Posted under the same id used by startForeground, so it updates the
						// foreground notification in place.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
			}
			// A cancelled download marks the item CANCELLED and releases its count by the same
			// rule as a finished one.
			if ("com.daldavan.djtiktokviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean decrement = isCurrent || isPending(fromUri);
						removePending(fromUri);
						if (decrement) {
							onDownloadFinished();
						}
					}
				}
			}
			if ("com.daldavan.djtiktokviral.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						// A downloader error message is forwarded in EXTRA_FILE; without one, the
						// generic error with an empty EXTRA_FILE is sent.
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (msg != null && msg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(AudioCacheService.EXTRA_FILE, msg);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						boolean decrement = isCurrent || isPending(fromUri);
						removePending(fromUri);
						if (decrement) {
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to the name in savingFilename, so reports about other saves are ignored.
	 * lastSaveTime moves only on SAVED, so a cancelled or failed save leaves isSaveNeeded true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				if (f != null && f.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(f);
					savingFilename = "";
					// Once the saver is free, a load that was queued in nextFile is started.
					if (nextFile != null && nextFile.length() > 0) {
						loadCache(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				if (f != null && f.equals(savingFilename)) {
					broadcastCancelled(f);
					savingFilename = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadCache(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				if (f != null && f.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadCache(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * A LOADED with the merge flag comes from mergeCache and is folded into the current map; a
	 * plain LOADED is used only if its name is still currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				if (f != null && f.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						if (mergeAndDelete(f)) {
							// A merge counts as a change, so the merged map will be saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(f);
						}
					} else {
						if (f.equals(currentFile)) {
							// With makeCurrent true, the map registered under f is adopted, and if
							// the registry entry was replaced since the placeholder was made, the
							// placeholder's entries are merged into it.
							setCurrentFile(f, true);
							if (f.equals(nextFile)) {
								nextFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(f);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellations for a name other than the one being loaded are ignored.
				if (f != null && f.equals(loadingFilename)) {
					broadcastCancelled(f);
					loadingFilename = "";
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For a merge request, the name is flagged so mergeCache does not ask for it
				// again; no error is broadcast for a missing merge source.
				if (merge) {
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors while loading a merge source are dropped; only errors for the current
				// load are reported.
				if (!merge) {
					if (f != null && f.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of markDownloaded updates to other cache files; a SAVED result is
	 * re-announced as DOWNLOADED, and one this service was waiting on also releases its download
	 * count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.daldavan.djtiktokviral.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.daldavan.djtiktokviral.extra.PATH");
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.daldavan.djtiktokviral.extra.KEY");
				if (key != null && key.length() > 0) {
					// Only URIs this service was waiting on release a count, so an unrelated
					// update cannot lower it.
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			} else if ("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.daldavan.djtiktokviral.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Each status change marks the map as changed for isSaveNeeded, is broadcast to the app and
	 * goes to the optional statusListener.
	 */
	private AudioCache.StatusListener mapStatusListener = new AudioCache.StatusListener() {

		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	// ===== intent actions =========================================================================================================================

	// client messages
	public static final String ACTION_START 		    = "com.daldavan.djtiktokviral.AudioCache.action.START";
	public static final String ACTION_SET_ITEM 	        = "com.daldavan.djtiktokviral.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD 	        = "com.daldavan.djtiktokviral.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE            = "com.daldavan.djtiktokviral.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE 		= "com.daldavan.djtiktokviral.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE 		= "com.daldavan.djtiktokviral.AudioCache.action.LOAD_CACHE";

	// app broadcast confirmations
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE
														= "com.daldavan.djtiktokviral.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_BROADCAST_DOWNLOADING
														= "com.daldavan.djtiktokviral.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_DOWNLOADED
														= "com.daldavan.djtiktokviral.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_DELETED
														= "com.daldavan.djtiktokviral.AudioCache.broadcast.DELETED";
	public static final String ACTION_BROADCAST_CANCELLED
														= "com.daldavan.djtiktokviral.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR 	= "com.daldavan.djtiktokviral.AudioCache.broadcast.ERROR";
	public static final String ACTION_BROADCAST_STATUS_CHANGE
                                                        = "com.daldavan.djtiktokviral.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_BROADCAST_LOADED 	= "com.daldavan.djtiktokviral.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_SAVED 	= "com.daldavan.djtiktokviral.AudioCache.broadcast.SAVED";

	// ===== intent extras ==========================================================================================================================

	public static final String EXTRA_AUTOPLAY           = "com.daldavan.djtiktokviral.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT    = "com.daldavan.djtiktokviral.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TO_PATH            = "com.daldavan.djtiktokviral.extra.TO_PATH";
	public static final String EXTRA_FROM_URI           = "com.daldavan.djtiktokviral.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE          = "com.daldavan.djtiktokviral.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER      = "com.daldavan.djtiktokviral.extra.ACCEPT_HEADER";

    public static final String EXTRA_AUDIO_CACHE_FILENAME
														= "com.daldavan.djtiktokviral.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TOTAL_BYTES        = "com.daldavan.djtiktokviral.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE      = "com.daldavan.djtiktokviral.extra.ERROR_MESSAGE";

	public static final String EXTRA_STATUS				= "com.daldavan.djtiktokviral.extra.STATUS";
    public static final String EXTRA_FILENAME           = "com.daldavan.djtiktokviral.extra.FILENAME";
    public static final String EXTRA_FILE               = "com.daldavan.djtiktokviral.extra.FILE";

    public static final String EXTRA_TIMESTAMP          = "com.daldavan.djtiktokviral.extra.TIMESTAMP";

	public static final String EXTRA_MERGE_AND_DELETE   = "com.daldavan.djtiktokviral.extra.MERGE_AND_DELETE";

	/**
	 * Shared by the notification channel made in onCreate and by the notification builder.
	 */
	static final String CHANNEL_ID = "audio_cache";

	/**
	 * Static so maps survive this service instance; keyed by cache file name and created lazily by
	 * setCacheMap.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;

	@Override // Service
	public IBinder onBind(Intent intent) {
		// Clients bind to get this service directly through the AudioCache interface.
		return new LocalBinder<>(this);
	}

	@Override // Service
	public boolean onUnbind(Intent intent) {
		// Returning true asks the framework to call onRebind when clients bind again.
		return true;
	}

	@Override // Service
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on; low importance with no lights,
		// vibration, badge or lock-screen display keeps the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map is replaced when it is the shared EMPTY instance so that attaching the listener
		// below does not change that shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);
		}
		cacheMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.daldavan.djtiktokviral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.daldavan.djtiktokviral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.daldavan.djtiktokviral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.daldavan.djtiktokviral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.daldavan.djtiktokviral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Registering a receiver resets the matching in-flight name, so a fresh service accepts
		// any first save or load.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.daldavan.djtiktokviral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no broadcast arrives mid-teardown; the save runs while
	 * cacheMap is still set, and the listeners are detached afterwards because the map stays in
	 * the static registry beyond this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfNeeded();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override // Service
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override // Service
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches client commands by action; SAVE_CACHE and LOAD_CACHE fall back to currentFile
	 * when no filename is given. START_NOT_STICKY means the service is not restarted with a null
	 * intent after being killed.
	 */
	@Override // Service
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {
			// nothing to do
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
            	audioCacheFilename = currentFile;
			}
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.daldavan.djtiktokviral.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(audioCacheFilename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				audioCacheFilename = currentFile;
			}
			loadCache(audioCacheFilename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// nothing to do
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
        	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        	boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
        	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	delete(fromUri);
		}
		return START_NOT_STICKY;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name and the URI in EXTRA_FILE, unlike the other broadcasts
	 * that use EXTRA_FROM_URI.
	 */
	private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String audioCacheFilename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String audioCacheFilename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error for a specific URI, carrying a readable message alongside it.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String audioCacheFilename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe: returns false before any download is pending or for a null URI.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null &&
				fromUri != null &&
				pendingDownloads.contains(fromUri);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean startDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true for a URI already pending without counting it again. Otherwise one count is
	 * taken here, and each path below either keeps it for the started download or releases it
	 * through onDownloadFinished.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isPending(fromUri)) {
			return true;
		}
		NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
		startForegroundNotification(builder.build());

		if (cacheMap != null &&
				fromUri != null &&
				fromUri.length() > 0) {
			// A cached entry counts as done only if its file still exists; a missing file falls
			// through to a new download.
			if (!overwrite) {
				// a file that is already in the cache counts as done
				if (cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getPath(fromUri);
					if (new File(toPath).exists()) {
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						onDownloadFinished();
						return true;
					}
				}
			}
			// When storage is not writable, the request fails and the count taken above is
			// released.
			if (StorageUtils.canWrite()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// mkdirs ensures the cache directory exists; an existing directory is fine.
				File file = new File(cacheMap.getDirectory());
				file.mkdirs();
				// The new path is stored in the map before the downloader starts, so the path read
				// back for the intent is the one the map will report.
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tagging the request with the current file lets the receiver tell later whether
				// the result belongs to the file that is current then.
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);

				// text/html is sent to the downloader as an unacceptable mime type.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.daldavan.djtiktokviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// Marked pending after the downloader is started, so a repeated request for the
				// URI returns early.
				addPending(fromUri);
				return true;
			}
		}
		onDownloadFinished();
		return false;
	}

	// asks the loader to merge another cache file into the current one, unless it was not found before
	public final void mergeCache(String audioCacheFilename) {
		// The name must not be null; an empty name does nothing.
		if (audioCacheFilename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + audioCacheFilename, false);
			}
			// The current file is never merged into itself; the merge flag makes the loader result
			// go to mergeAndDelete.
			if (!notFound && !audioCacheFilename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * audioCacheFilename must not be null. Before switching, the current map is registered and saved under the
	 * old name, so a later switch back finds it through getCacheMap.
	 */
	public final void switchCache(String audioCacheFilename) {
		// An empty name does nothing, and switching to the current file returns early.
		if (audioCacheFilename.length() > 0) {
			if (cacheMap != null) {
				if (audioCacheFilename.equals(currentFile)) {
					return;
				} else if (currentFile == null
						|| currentFile.length() <= 0) {
					// With no file selected yet, makeCurrent true keeps the items already in
					// cacheMap and merges them into any map registered under the new name.
					setCurrentFile(audioCacheFilename, true);
					return;
				}
				// save the current cache file before switching
				setCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			// makeCurrent false adopts a registered map unchanged, or else starts from a new empty
			// map and starts the loader for the name.
			setCurrentFile(audioCacheFilename, false);
		}
	}

	public final CacheItem getItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		// Without a map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public final boolean contains(String uri) {
		if (cacheMap != null) {
			return cacheMap.contains(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	public final String getPath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getPath(uri);
		}
		return "";
	}

	public final String getName(String uri) {
		if (cacheMap != null) {
			return cacheMap.getName(uri);
		}
		return "";
	}

	public final String getDirectory() {
        if (cacheMap != null) {
        	return cacheMap.getDirectory();
		}
		return "";
	}

	// if we're waiting for it, cancel it...
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null &&
				fromUri != null &&
				fromUri.length() > 0)
		{
			// Only QUEUED or DOWNLOADING items are cancelled; the pending entry and the download
			// count are released later when the downloader's CANCELLED broadcast arrives.
			CacheItem.Status status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED ||
					status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.daldavan.djtiktokviral.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				// Tagging the request with the current file matches what the receivers use to
				// check whether a report belongs to the current file.
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	public final boolean delete(String uri) {
		boolean result = false;
		if (cacheMap != null &&
				uri != null &&
				uri.length() > 0 &&
				StorageUtils.canWrite() )
		{
			// The result says whether the URI was cached at the time of the call, not whether its
			// file was removed; removal is reported later by a DELETED or error broadcast.
			result = cacheMap.isCached(uri);
			if (result) {
				String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public final void onComplete(boolean success) {
								if (success) {
									// Once the file is gone, the item stays in the map but is
									// marked not downloaded and READY, so it can be downloaded
									// again.
									cacheMap.setDownloaded(uri, false);
									cacheMap.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					} else {
						// A file already missing from disk is just marked not downloaded, with no
						// broadcast.
						cacheMap.setDownloaded(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY);
					}
				}
			}
		}
		return result;
	}
}
