package com.mivorio.dev588280.app927269;

final class Audio492674$17 implements TrackInfoListener {
	final Audio492674 outer;
	final AudioItem audioItem;

	Audio492674$17(Audio492674 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info) {

		this.outer.removeDialog(3);

		Audio492674.refreshTrackInfo(this.outer);

		// Title and description always come from the audio item, never from the fetched info.
		this.outer.trackInfoTitle = this.audioItem.title;

		// With no info, artist, album and year are cleared to empty strings so values from an
		// earlier track do not carry over.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = audioItem.description;

		Audio492674.resetTimeDisplay(this.outer);
		this.outer.showingTrackInfo = true;
		Audio492674.dismissTrackInfo(this.outer);
		this.outer.showDialog(2);
	}
}
