/*
 * Callback that, once track info arrives for an AudioItem, removes dialog 3, clears and refills
 * the track-info fields on Audio492668 from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492668$17
    implements TrackInfoCallback
{

    final Audio492668 audio;
    final AudioItem item;

    Audio492668$17(Audio492668 audio492668, AudioItem audioitem)
    {
        audio = audio492668;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoVariables();
        audio.showingTrackInfo = true;
        audio.clearForceRestartTrackInfo();
        audio.showDialog(2);
    }
}
