package com.mivorio.dev588280.app927269;

final class Audio492660$16 implements MetadataTask2.AudioDialogCallback {

	final Audio492660 outer;
	final AudioItem item;

	Audio492660$16(Audio492660 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoReady(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onHtmlError(String url, int errorCode) {
		// Only codes -3 and -1 store the failed URL in lastBadUrl. All other codes are ignored.
		if ((errorCode == -3 || errorCode == -1)) {
			outer.lastBadUrl = url;
		}
	}
}
