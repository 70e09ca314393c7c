/*
 * Fills the owner's track-info fields for an item that has no metadata: title and description come
 * from the item, and artist, album, year and Shoutcast text are blank. It then binds them, closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

/**
 * Runnable to handle the case where metadata probe finds no metadata for a
 * pre-recorded audio stream.
 */
final class TrackInfoEmptyTask implements java.lang.Runnable {

	private final Audio492664 owner;
    private final AudioItem item;

    TrackInfoEmptyTask(Audio492664 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run(){
        owner.removeDialog(3);
        Audio492664.resetTrackInfo(owner);
        Audio492664.prepareTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio492664.bindTrackInfoText(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
