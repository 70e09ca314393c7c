/*
 * Callback bound to one item: when track info arrives, it closes dialog 3, fills outer's track
 * fields and shows dialog 2. Artist, album and year are blanked when trackinfo is null.
 */
package com.mivorio.dev588280.app927269;

final class Audio492670$17 implements TrackInfoListener {
    final Audio492670 outer;
    final AudioItem item;

    Audio492670$17(Audio492670 audio492670, AudioItem audioitem)
    {
        super();
        outer = audio492670;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.removeStaleIfNecessary();
        // The title and description always come from the item, never from trackinfo.
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.prepareTrackInfoWebView();
        outer.showingTrackInfo = true;
        outer.moveAudioPaneToOnscreen();
        outer.showDialog(2);
    }

}
