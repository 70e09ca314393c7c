/*
 * A metadata callback that clears the pending task, fills the activity's track-info fields from
 * the item and the fetched TrackInfo, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class AudioTrackInfoListener implements MetadataTask.Listener {
    final Audio492656 audio;
    final AudioItem item;

    AudioTrackInfoListener(Audio492656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
