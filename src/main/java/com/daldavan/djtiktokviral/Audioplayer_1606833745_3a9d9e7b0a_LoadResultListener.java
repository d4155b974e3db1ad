/*
 * Passes TrackLoader callbacks for one AudioItem back to the Audioplayer_1606833745_3a9d9e7b0a
 * instance that created it. Results go with the item to its static handleLoadResult. Some file
 * status reports record the file name on that instance.
 */
package com.daldavan.djtiktokviral;

final class Audioplayer_1606833745_3a9d9e7b0a_LoadResultListener implements TrackLoader.Listener {

	final Audioplayer_1606833745_3a9d9e7b0a outer;

	final AudioItem item;

	Audioplayer_1606833745_3a9d9e7b0a_LoadResultListener (final Audioplayer_1606833745_3a9d9e7b0a outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult (final LoadResult result) {
		Audioplayer_1606833745_3a9d9e7b0a.handleLoadResult(this.outer, this.item, result);
	}

	@Override
	public void onFileStatus (final String filename, final int type) {
		// Only STORAGE_NOT_WRITABLE and DOWNLOAD_FAILED record the file name. Every other type is
		// ignored.
		switch (type) {
			case TrackLoader.STORAGE_NOT_WRITABLE :
			case TrackLoader.DOWNLOAD_FAILED :
				// A later report of either type overwrites any file name recorded before.
				this.outer.errorFilename = filename;
				break;
		}
	}

}
