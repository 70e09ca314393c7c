/*
 * After removing dialog 3, fills the outer object's track-info fields from the item's title and
 * description only, leaving artist, album, year and shoutcast empty, then marks info as showing
 * and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492660$18 implements Runnable {

	final Audio492660 outer;
	final AudioItem item;

	Audio492660$18(Audio492660 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio492660.access$5300(outer);
		Audio492660.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio492660.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
