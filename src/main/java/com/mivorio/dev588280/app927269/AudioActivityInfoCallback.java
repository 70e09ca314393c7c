package com.mivorio.dev588280.app927269;

final class AudioActivityInfoCallback implements MetadataTask.Listener {
	final Audio492661 activity;
	final AudioItem item;
	
	AudioActivityInfoCallback(Audio492661 audio492661,
			AudioItem item) {
		activity = audio492661;
		this.item = item;
	}

	/**
	 * The old dialog and fields are cleared first so nothing from a previous track shows.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrack = null;

		// Prepare to show the information dialog...
		// preserve the track title...
		activity.trackInfoTitle = item.title;

		// Without track info the fields become empty strings rather than keeping earlier values.
		if ( trackInfo != null ) {
			// We have track information, so prepare it for display
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			// No track information available
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;		

		// Show the information
		activity.showingTrackInfo = true;
		// Prepared only after every field is filled, then shown.
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
