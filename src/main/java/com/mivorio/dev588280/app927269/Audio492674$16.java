package com.mivorio.dev588280.app927269;

final class Audio492674$16 implements MetadataTask.Listener {
	final Audio492674 outer;
	final AudioItem audioItem;

	Audio492674$16(Audio492674 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
		this.outer.showTrackInfo(this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL in lastBadUrl. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.outer.lastBadUrl = url;
			break;
		}
	}
}
