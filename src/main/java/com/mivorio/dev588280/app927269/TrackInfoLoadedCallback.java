/*
 * Fills the owner's track info from an album description once a lookup returns, then shows dialog
 * 2. Dialog 3 is removed and the lookup stopped first. Title and description always come from the
 * item, and the Shoutcast field is cleared.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoLoadedCallback implements AlbumDescriptionListener {
	final Audio492658 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio492658 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onAlbumDescription(AlbumDescription albumDescription) {
		this.owner.removeDialog(3);
		Audio492658.stopTrackInfoLookup(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null description still shows the dialog, with artist, album and year left empty.
		if (albumDescription != null) {
			this.owner.trackInfoArtist = albumDescription.artist;
			this.owner.trackInfoAlbum = albumDescription.album;
			this.owner.trackInfoYear = albumDescription.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio492658.updateTrackInfoDialog(this.owner);
		this.owner.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled and updated, the reverse of
		// TrackInfoEmptyTask's order.
		Audio492658.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
