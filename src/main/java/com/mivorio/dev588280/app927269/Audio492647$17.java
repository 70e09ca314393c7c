/*
 * Receives track info for an item and fills the owner's track-info fields. It then prepares the
 * view and shows dialog 2 after removing dialog 3 and the loading dialog.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio492647 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio492647 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog never shows values from an
        // earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        // The fields are all set before prepareTrackInfoDialog and showDialog run, because those
        // read them.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}
