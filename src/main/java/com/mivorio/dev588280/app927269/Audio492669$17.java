/*
 * Receives fetched track info for one item and fills the outer activity's track info fields. Title
 * and description come from the item, and artist, album and year come from the result; dialog 2 is
 * then shown.
 */
package com.mivorio.dev588280.app927269;

final class Audio492669$17 implements TrackInfoCallback {
    final Audio492669 outer;

    final AudioItem item;

    Audio492669$17(Audio492669 paramAudio492669, AudioItem cur) {
		outer = paramAudio492669;
		item = cur;
	}

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.cancelLoadingTimeout();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of failing.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.copyTrackInfo();
    	outer.showingTrackInfo = true;
        outer.dismissProgressDialog();
        outer.showDialog(2);
    }
}
