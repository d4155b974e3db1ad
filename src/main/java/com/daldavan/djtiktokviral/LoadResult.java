package com.daldavan.djtiktokviral;

/**
 * The outcome of getting a track's file: its path when it succeeded.
 */
public class LoadResult {

	public final boolean success;
	public final String path;

	LoadResult(boolean success, String path) {
		this.success = success;
		this.path = path;
	}
}
