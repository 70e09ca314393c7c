/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields after removing dialog 3.
 */
package com.mivorio.dev588280.app927269;

final class Audio492668$18
    implements Runnable
{

    final Audio492668 audio;
    final AudioItem item;

    Audio492668$18(Audio492668 audio492668, AudioItem audioitem)
    {
        audio = audio492668;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.clearForceRestartTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoVariables();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
