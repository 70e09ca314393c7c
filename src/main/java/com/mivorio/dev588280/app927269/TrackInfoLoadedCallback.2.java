/*
 * Callback for loaded track metadata that removes dialog 3, fills the activity's track info fields
 * from the AudioItem and the metadata, rebuilds the text, marks track info as showing and then
 * opens dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoLoadedCallback implements TrackMetadataCallback {
    final Audio492671 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio492671 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;

	// A null metadata still opens the dialog, with only the title and description filled and
	// artist, album and year set to empty strings.
	if (metadata != null){
		this.activity.trackInfoArtist = metadata.artist;
		this.activity.trackInfoAlbum = metadata.album;
		this.activity.trackInfoYear = metadata.year;
	} else {
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
	}

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        // Here the view is refreshed after all the fields are set, just before the dialog is
        // shown.
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
