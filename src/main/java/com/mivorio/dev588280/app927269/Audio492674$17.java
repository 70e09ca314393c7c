/*
 * Receives looked-up metadata for one audio item, fills the activity's track-info fields from it
 * and the item, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492674$17 implements MetadataTask.Listener {
	final Audio492674 outer;
	final AudioItem audioItem;

	Audio492674$17(Audio492674 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		this.outer.removeDialog(3);

		// Both pending fields are cleared together as soon as a result arrives.
		this.outer.pendingTask = null; this.outer.pendingTrackItem = null;

		this.outer.trackInfoTitle = this.audioItem.title;

		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			this.outer.trackInfoArtist = info.getArtist();
			this.outer.trackInfoAlbum = info.getAlbum();
			this.outer.trackInfoYear = info.getYear();
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = audioItem.description;

		this.outer.resetTimeDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
