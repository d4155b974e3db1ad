package com.daldavan.djtiktokviral;

/**
 * A request for a track's file, answered through a ResultListener.
 */
public class LoadRequest {

	public interface ResultListener {
		void onResult(LoadResult result);

		// id -1: the download failed, -3: the storage is not writable
		void onMessage(String message, int id);
	}
}
