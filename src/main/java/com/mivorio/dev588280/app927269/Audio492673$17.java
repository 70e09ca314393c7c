/*
 * Fills the outer screen's track-info fields when info for an item arrives, removing dialog 3 and
 * then showing dialog 2. The item supplies the title and description; artist, album and year come
 * from the info, or are set empty when it is null. The Shoutcast field is always cleared, and
 * ratings are saved before the fields change and displayed after.
 */
package com.mivorio.dev588280.app927269;

/* Listener for when track info has been read for an item */
final class Audio492673$17 implements TrackInfoListener {
    private final Audio492673 outer;

    private final AudioItem item;

    Audio492673$17(final Audio492673 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(TrackInfo info) {
        outer.removeDialog(3);
        outer.saveRatingsForCurrentTrack();
        outer.trackInfoTitle = item.title;

        if (info == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateSliderBarAndTime();
        outer.showingTrackInfo = true;
        outer.displayRatingsForCurrentTrack();
        
        outer.showDialog(2);
    }
}
