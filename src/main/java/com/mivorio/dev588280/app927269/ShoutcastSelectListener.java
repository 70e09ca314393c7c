/*
 * Passes Shoutcast lookup results to the owning Audio492658: track info goes to its static display
 * helper, and for response codes -1 and -3 the returned text is stored as lastBadUrl.
 */
package com.mivorio.dev588280.app927269;

final class ShoutcastSelectListener implements ShoutcastInfoTask.Listener {
	final Audio492658 owner;
	final AudioItem item;

	ShoutcastSelectListener(Audio492658 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		Audio492658.showShoutcastTrackInfo(this.owner, this.item, trackInfo2);
	}

	@Override
	public final void onResponse(String html, int code) {
		if (code == -1 || code == -3) {
			this.owner.lastBadUrl = html;
		}
	}
}
