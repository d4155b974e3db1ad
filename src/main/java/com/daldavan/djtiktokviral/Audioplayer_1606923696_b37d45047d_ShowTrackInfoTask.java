package com.daldavan.djtiktokviral;

final class Audioplayer_1606923696_b37d45047d_ShowTrackInfoTask
		implements
		    Runnable
{
	final AudioItem item;
	final Audioplayer_1606923696_b37d45047d outer;

	Audioplayer_1606923696_b37d45047d_ShowTrackInfoTask(Audioplayer_1606923696_b37d45047d outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback when track info is unavailable: it shows dialog 2 with only the item's title and
	 * description. Unlike the listener version, removeInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1606923696_b37d45047d.endInfoRequest(outer);
		Audioplayer_1606923696_b37d45047d.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1606923696_b37d45047d.composeInfoText(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
