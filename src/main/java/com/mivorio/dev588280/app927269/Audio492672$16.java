/*
 * Callback for a Shoutcast info lookup on one item: received info goes to the owner's track info
 * dialog.
 */
package com.mivorio.dev588280.app927269;

final class Audio492672$16 implements ShoutcastInfoFetcher.AudioDialogCallback {
	final Audio492672 owner;
	final AudioItem item;

	Audio492672$16(Audio492672 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url in lastBadUrl; any other code is ignored.
		switch (errorCode) {
			case -3: 
			case -1: {
				owner.lastBadUrl = url;
				break;
			}
		}
	}
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfoDialog(item, shoutcastInfo);
	}
}
