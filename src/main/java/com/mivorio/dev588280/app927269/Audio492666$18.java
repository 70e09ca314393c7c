/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast fields, after removing dialog 3 and stopping the spinner.
 */
package com.mivorio.dev588280.app927269;

final class Audio492666$18
implements Runnable {
    final Audio492666 audio;
    final AudioItem item;

    Audio492666$18(Audio492666 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.resetBlinker();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Views are filled before dialog 2 is shown, so it does not display old values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
