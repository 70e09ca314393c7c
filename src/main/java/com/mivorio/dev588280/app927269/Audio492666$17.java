/*
 * Handles finished track-info loading for one AudioItem. It removes dialog 3 and stops the
 * spinner, then fills the activity's track-info fields from the result, blanking them when none
 * came back. It refreshes the views before showing dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492666$17
implements TrackInfoListener {
    final Audio492666 audio;
    final AudioItem item;

    Audio492666$17(Audio492666 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier track are
        // not shown. The title and description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Views are refreshed before showDialog(2), so the dialog opens with the new values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetBlinker();
        audio.showDialog(2);
    }
}
