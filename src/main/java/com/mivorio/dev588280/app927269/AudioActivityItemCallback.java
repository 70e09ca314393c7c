package com.mivorio.dev588280.app927269;

final class AudioActivityItemCallback implements MetadataTask.Listener {
	final Audio492661 activity;
	final AudioItem item;

	AudioActivityItemCallback(Audio492661 audio492661,
			AudioItem item) {
		activity = audio492661;
		this.item = item;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// We have information for this item
		activity.showTrackInfo(
			item,
			shoutcastInfo);
	}

	/**
	 * Codes -3 and -1 store the URL. Other codes leave lastBadUrl as it was.
	 */
	@Override
	public void onError(String url, int errorCode) {
		// Only these two error codes keep the URL
		switch ( errorCode ) {
		case -3:
		case -1:
			activity.lastBadUrl = url;
			break;
		default:
			// Ignore other codes
			break;
		}
	}
}
