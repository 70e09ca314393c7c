/*
 * Shows track info for one item with only its title and description, leaving every other field
 * blank, after closing dialog 3, then opens dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoRefreshRunnable implements Runnable {

    final Audio492677 owner;
    final AudioItem item;

    TrackInfoRefreshRunnable(Audio492677 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike TrackInfoReadyListener, the dialog is refreshed here before the fields are set.
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
