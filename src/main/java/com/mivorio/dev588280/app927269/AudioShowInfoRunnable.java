/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class AudioShowInfoRunnable implements Runnable {
    final Audio492656 audio;
    final AudioItem item;

    AudioShowInfoRunnable(Audio492656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll position starts again at 0 for each shown item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
