package com.daldavan.djtiktokviral;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

	public String artist = "";
	public String album = "";
	public String year = "";

	/**
	 * Reads the tags of the file at path off the main thread, then hands them to the listener on
	 * the main thread, or runs onFailure there when reading throws.
	 */
	static void read(final String path, final TrackInfoListener listener, final Runnable onFailure) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					final TrackInfo info = new TrackInfo();
					info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
					info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
					info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					handler.post(onFailure);
				} finally {
					try {
						retriever.release();
					} catch (Exception e) {
						// nothing more to free
					}
				}
			}
		}).start();
	}

	private static String valueOf(String tag) {
		return tag != null ? tag : "";
	}
}
