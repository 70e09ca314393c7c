/*
 * A Runnable that fills the owner's track-info fields from the item alone, blanking artist, album,
 * year and Shoutcast text. It removes dialog 3, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

/*package-local*/ final class TrackInfoFallbackTask implements Runnable {
    final Audio492649 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio492649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio492649.access$5300(owner);
        Audio492649.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio492649.access$5100(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
