package com.daldavan.djtiktokviral;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME, whether
 * its map is registered or only on disk, saves that file and answers SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.daldavan.djtiktokviral.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = AudioCacheMap.read(this, filename);
			}
			map.setPath(key, intent.getStringExtra("com.daldavan.djtiktokviral.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		answer(this, result, intent);
	}
}
