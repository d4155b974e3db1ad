/*
 * Fills the outer instance's info fields from the metadata fetched for one item and then shows
 * dialog 2. When no metadata arrives, artist, album and year become empty strings. Path and title
 * always come from the item, and the comment is always cleared.
 */
package com.daldavan.djtiktokviral;

final class Audioplayer_1606833745_3a9d9e7b0a_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1606833745_3a9d9e7b0a outer;

	final AudioItem item;

	Audioplayer_1606833745_3a9d9e7b0a_TrackInfoCallback (final Audioplayer_1606833745_3a9d9e7b0a outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo (final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer_1606833745_3a9d9e7b0a.endInfoRequest(this.outer);
		this.outer.infoPath = this.item.path;
		// A null trackInfo gives the same empty fields that ShowTrackInfoTask sets.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoTitle = this.item.title;
		Audioplayer_1606833745_3a9d9e7b0a.composeInfoText(this.outer);
		this.outer.trackInfoReady = true;
		// Here the info dialog is removed after the text is composed, not before as in
		// ShowTrackInfoTask.
		Audioplayer_1606833745_3a9d9e7b0a.removeInfoDialog(this.outer);
		this.outer.showDialog(2);
	}

}
