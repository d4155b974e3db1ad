package com.daldavan.djtiktokviral;

/**
 * A cache of downloaded audio files, keyed by the uri they were downloaded from.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
