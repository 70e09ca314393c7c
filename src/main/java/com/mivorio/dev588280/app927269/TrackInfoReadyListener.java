/*
 * Fills the owner's track-info fields when info for one item arrives: the title and description
 * come from the item, and artist, album and genre come from the result, or are blank when the
 * result is null. It then closes dialog 3, updates and refreshes the display, marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio492677 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio492677 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoGenre = info.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }

}
