/*
 * Receives track info for an item and fills the owner's fields, taking artist, album and year from
 * the result and title and description from the item. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

/*package-local*/ final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio492649 owner;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio492649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio492649.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields left empty.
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
        Audio492649.access$5100(owner);

        owner.showingTrackInfo = true;
        Audio492649.access$5500(owner);
        owner.showDialog(2);

    }
}
