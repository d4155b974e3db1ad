/*
 * Fills the outer player's info fields from a fetched TrackInfo and shows dialog 2, after first
 * removing dialog 3 and ending the pending info request. A null TrackInfo leaves artist, album and
 * year empty, while the title and description always come from the item.
 */
package com.daldavan.djtiktokviral;

final class Audioplayer_1606923696_b37d45047d_TrackInfoCallback
		implements
		    TrackInfoListener
{
	final AudioItem item;
	final Audioplayer_1606923696_b37d45047d outer;

	Audioplayer_1606923696_b37d45047d_TrackInfoCallback(Audioplayer_1606923696_b37d45047d outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1606923696_b37d45047d.endInfoRequest(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		// The info text is built from the fields set above, so it must come after them.
		Audioplayer_1606923696_b37d45047d.composeInfoText(outer);
		outer.trackInfoShown = true;
		// The old info dialog is removed only after the new text is ready, just before dialog 2 is
		// shown.
		Audioplayer_1606923696_b37d45047d.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
