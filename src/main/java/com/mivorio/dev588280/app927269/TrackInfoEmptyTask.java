/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields emptied. It first removes dialog 3 and stops the lookup, then
 * prepares, fills and updates the dialog before showing dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoEmptyTask implements Runnable {
	final Audio492658 owner;
	final AudioItem item;

	TrackInfoEmptyTask(Audio492658 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio492658.stopTrackInfoLookup(this.owner);
		Audio492658.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio492658.updateTrackInfoDialog(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
