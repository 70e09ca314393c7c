/*
 * Fills the owner's track info fields for one item from the received track info, blanking artist,
 * album and year when it is null, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492672$17 implements TrackInfoListener {
	final Audio492672 owner;
	final AudioItem item;

	Audio492672$17(Audio492672 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, since this info did not come from a
		// Shoutcast lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
