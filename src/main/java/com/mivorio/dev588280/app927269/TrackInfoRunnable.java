/*
 * Does what TrackInfoDialogListener does when no result is available. It removes dialog 3, fills
 * the track-info fields with the item's title and description and blanks for the rest, then shows
 * dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Audio492659 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio492659.access$5300(audio);
        // Called before the fields are filled and before showingTrackInfo is set, which is the
        // opposite of the order in TrackInfoDialogListener.
        Audio492659.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio492659.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio492659 audio;
    final AudioItem item;
}
