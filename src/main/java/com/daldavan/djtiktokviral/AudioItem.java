package com.daldavan.djtiktokviral;

/**
 * One track of a playlist; path is the uri it is downloaded from.
 */
public class AudioItem {

	public final String path;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
