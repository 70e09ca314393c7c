/*
 * Receives probed TrackInfo for an item, closes dialog 3, resets the owner's track-info fields,
 * fills them from the item and the result, binds the text and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

/**
 * Listener to deal with
 * metadata for a pre-recorded audio stream
 */
final class TrackInfoLoadListener implements TrackInfoListener {

    private final Audio492664 owner;
    private final AudioItem item;

    TrackInfoLoadListener(Audio492664 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void a(TrackInfo trackInfo) {

        owner.removeDialog(3);
        Audio492664.resetTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year and the item's
        // own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio492664.bindTrackInfoText(owner);

        owner.showingTrackInfo = true;
        Audio492664.prepareTrackInfoView(owner);
        owner.showDialog(2);
    }
}
