package com.mivorio.dev588280.app927269;

/* Shows the track info dialog with only the item's title and description */
final class Audio492673$18 implements Runnable {
    private final Audio492673 outer;

    private final AudioItem item;

    Audio492673$18(final Audio492673 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the info listener, but with artist, album, year and Shoutcast always
        // blank.
        outer.removeDialog(3);
        outer.saveRatingsForCurrentTrack();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateSliderBarAndTime();
        outer.showingTrackInfo = true;
        // As in the info listener, ratings are displayed after the fields change.
        outer.displayRatingsForCurrentTrack();

        outer.showDialog(2);
    }
}
