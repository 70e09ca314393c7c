/*
 * Shows the track info dialog for one item without fetched details. It takes the title and
 * description from the item and leaves every other field empty.
 */
package com.mivorio.dev588280.app927269;

final class Audio492669$18 implements Runnable {
	
    final Audio492669 outer;
    
    final AudioItem item;

    Audio492669$18(Audio492669 paramAudio492669, AudioItem cur) {
		outer = paramAudio492669;
		item = cur;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
    	outer.cancelLoadingTimeout();
        // The progress dialog closes before the fields are filled and dialog 2 is shown.
        outer.dismissProgressDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.copyTrackInfo();
    	outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
}
