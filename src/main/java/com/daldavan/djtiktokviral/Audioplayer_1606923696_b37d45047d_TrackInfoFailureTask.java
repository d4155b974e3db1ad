/*
 * Runs when a cached track's tags cannot be read: it closes the reading dialog 3 and shows a toast
 * in place of the info dialog.
 */
package com.daldavan.djtiktokviral;

import android.widget.Toast;

final class Audioplayer_1606923696_b37d45047d_TrackInfoFailureTask
		implements
		    Runnable
{
	final Audioplayer_1606923696_b37d45047d outer;

	Audioplayer_1606923696_b37d45047d_TrackInfoFailureTask(Audioplayer_1606923696_b37d45047d outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
