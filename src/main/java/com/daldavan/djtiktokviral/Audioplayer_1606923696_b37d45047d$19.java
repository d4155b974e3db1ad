package com.daldavan.djtiktokviral;

import android.widget.Toast;

final class Audioplayer_1606923696_b37d45047d$19
		implements
		    Runnable
{
	final Audioplayer_1606923696_b37d45047d outer;

	Audioplayer_1606923696_b37d45047d$19(Audioplayer_1606923696_b37d45047d audioplayer_1606923696_b37d45047d)
	{
		outer = audioplayer_1606923696_b37d45047d;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
