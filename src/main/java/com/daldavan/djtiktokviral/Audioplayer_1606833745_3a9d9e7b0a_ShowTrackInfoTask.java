/*
 * Shows the track info dialog for one item using only its path and title. Artist, album, year and
 * comment are set to empty strings, so values from an earlier track never carry over.
 */
package com.daldavan.djtiktokviral;

final class Audioplayer_1606833745_3a9d9e7b0a_ShowTrackInfoTask implements Runnable {

	final Audioplayer_1606833745_3a9d9e7b0a outer;

	final AudioItem item;

	Audioplayer_1606833745_3a9d9e7b0a_ShowTrackInfoTask (final Audioplayer_1606833745_3a9d9e7b0a outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run () {
		// The pending info request and its dialog are closed before the fields are refilled and
		// dialog 2 is shown.
		this.outer.removeDialog(3);
		Audioplayer_1606833745_3a9d9e7b0a.endInfoRequest(this.outer);
		Audioplayer_1606833745_3a9d9e7b0a.removeInfoDialog(this.outer);
		this.outer.infoPath = this.item.path;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoTitle = this.item.title;
		Audioplayer_1606833745_3a9d9e7b0a.composeInfoText(this.outer);
		// The ready flag is set only after composeInfoText has built the text from the fields
		// above.
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}

}
