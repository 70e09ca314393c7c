/*
 * Opens dialog 2 for one audio item without any looked-up metadata, showing only the item's own
 * title and description.
 */
package com.mivorio.dev588280.app927269;

final class Audio492674$18 implements Runnable {
	final Audio492674 outer;
	final AudioItem audioItem;

	Audio492674$18(Audio492674 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);

		this.outer.pendingTask = null; this.outer.pendingTrackItem = null;

		this.outer.trackInfoScrollY = 0;

		this.outer.trackInfoTitle = this.audioItem.title;
		// Every metadata field is blanked so values left by an earlier track never show through.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = audioItem.description;

		this.outer.resetTimeDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
