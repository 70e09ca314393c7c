/*
 * Runnable that replaces dialog 3 with dialog 2 on the activity, filling the track info only from
 * the AudioItem's own title and description.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoFallbackTask implements Runnable {
    final Audio492671 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio492671 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The view is refreshed before the fields below are set, and the text is rebuilt
        // afterwards by updateTrackInfoText.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.refreshTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast fields are set to empty strings because the item has
        // no values for them.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
