/*
 * Fills the activity's track-info fields with just the item's title and description and blanks the
 * artist, album, year and Shoutcast text. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class AudioActivityInfoRunnable implements Runnable {
	final Audio492661 activity;
	final AudioItem item;

	AudioActivityInfoRunnable(Audio492661 audio492661, AudioItem item) {
		activity = audio492661;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrack = null;
		// Resets the scroll so the dialog opens at the top.
		activity.trackInfoScrollY = 0;

		// Display no track information, just the track title and description
		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Show the information
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
