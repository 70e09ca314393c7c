/*
 * On a track info result, removes dialog 3 and fills the activity's track-info fields from the
 * item and from the result. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoDialogListener implements TrackInfoListener
{

    TrackInfoDialogListener(Audio492659 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio492659.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result leaves artist, album and year as empty strings, not null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path, whatever trackinfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio492659.access$5100(audio);
        audio.showingTrackInfo = true;
        // Here access$5500 runs after the fields are filled and the flag is set, while
        // TrackInfoRunnable calls it before both.
        Audio492659.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio492659 audio;
    final AudioItem item;
}
