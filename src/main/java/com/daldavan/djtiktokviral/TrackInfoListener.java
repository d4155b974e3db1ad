/*
 * Takes the tags TrackInfo.read extracts, called on the main thread.
 */
package com.daldavan.djtiktokviral;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
