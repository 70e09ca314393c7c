/*
 * Handles loaded track info for an item: removes dialog 3, fills the outer object's track-info
 * fields from the item's title and description and the TrackInfo's artist, album and year, using
 * empty strings when the TrackInfo is null, then marks info as showing and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492660$17 implements TrackInfoListener {

	final Audio492660 outer;
	final AudioItem item;

	Audio492660$17(Audio492660 audio, AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio492660.access$5300(outer);
		outer.trackInfoTitle = item.title;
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
		Audio492660.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio492660.access$5500(outer);
		outer.showDialog(2);
	}
}
