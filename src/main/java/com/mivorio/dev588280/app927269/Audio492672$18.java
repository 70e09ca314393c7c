/*
 * Shows the owner's track info dialog for one item with only its title and description, every
 * other field blank.
 */
package com.mivorio.dev588280.app927269;

final class Audio492672$18 implements Runnable {
	final Audio492672 owner;
	final AudioItem item;

	Audio492672$18(Audio492672 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Here the dialog is prepared before the fields are filled, the reverse of the order used
		// when track info arrives.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
