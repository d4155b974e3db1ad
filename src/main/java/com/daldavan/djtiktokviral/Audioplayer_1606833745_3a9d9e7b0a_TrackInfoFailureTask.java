/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast. None of the
 * outer instance's info fields are changed.
 */
package com.daldavan.djtiktokviral;

import android.widget.Toast;

final class Audioplayer_1606833745_3a9d9e7b0a_TrackInfoFailureTask implements Runnable {

	final Audioplayer_1606833745_3a9d9e7b0a outer;

	Audioplayer_1606833745_3a9d9e7b0a_TrackInfoFailureTask (final Audioplayer_1606833745_3a9d9e7b0a outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run () {
		this.outer.removeDialog(3);
		Toast.makeText ( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
