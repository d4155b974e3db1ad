package com.daldavan.djtiktokviral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the cache service: it asks for the download, then follows the
 * service's broadcasts for that uri until the file is there or the download has failed.
 */
final class TrackLoader extends BroadcastReceiver {

	interface Listener {
		void onResult(LoadResult result);

		// negative types are failures naming the file
		void onFileStatus(String filename, int type);
	}

	static final int DOWNLOAD_FAILED = -1;
	static final int STORAGE_NOT_WRITABLE = -3;

	private final LocalBroadcastManager broadcastManager;
	private final AudioCacheService cache;
	private final String uri;
	private final Listener listener;

	TrackLoader(Context context, AudioCacheService cache, String uri, Listener listener) {
		broadcastManager = LocalBroadcastManager.getInstance(context);
		this.cache = cache;
		this.uri = uri;
		this.listener = listener;
	}

	void load() {
		IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.ACTION_BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(this, filter);
		if (!cache.download(uri, false, false, null)) {
			finish(null, STORAGE_NOT_WRITABLE);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
			String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
			if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
					&& (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status))) {
				finish(null, DOWNLOAD_FAILED);
			}
		} else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
			finish(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH), 0);
		}
	}

	// a null path is a failure of the given type
	private void finish(String path, int failure) {
		broadcastManager.unregisterReceiver(this);
		if (path == null) {
			listener.onFileStatus(AudioCacheService.getFileName(uri), failure);
		}
		listener.onResult(new LoadResult(path != null, path));
	}
}
