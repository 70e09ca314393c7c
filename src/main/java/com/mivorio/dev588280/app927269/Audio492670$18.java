/*
 * Runnable for one item that closes dialog 3, fills outer's track fields from the item's title and
 * description with artist, album, year and shoutcast blank, then shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492670$18 implements Runnable {
    final Audio492670 outer;
    final AudioItem item;

    Audio492670$18(Audio492670 audio492670, AudioItem audioitem)
    {
        super();
        outer = audio492670;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeStaleIfNecessary();
        outer.moveAudioPaneToOnscreen();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.prepareTrackInfoWebView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
