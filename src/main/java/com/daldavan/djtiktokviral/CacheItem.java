package com.daldavan.djtiktokviral;

/**
 * One cached track: where it comes from, where its file is and how far its download got.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String uri = "";
	public String path = "";
	public int size;
	public int progress;
	public Status status = Status.READY;
	public boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
