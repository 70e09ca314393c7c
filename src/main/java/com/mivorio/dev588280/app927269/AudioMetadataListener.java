package com.mivorio.dev588280.app927269;

/**
 * Listener to deal with
 * metadata for a Shoutcast audio stream
 */
final class AudioMetadataListener implements
        ShoutcastInfoFetcher.AudioDialogCallback {

    private final Audio492664 owner;
    private final AudioItem item;

    AudioMetadataListener(Audio492664 owner,
								 AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the fetched info for the item given at construction.
     */
    @Override
    public final void a(ShoutcastInfo info) {
        owner.showShoutcastInfo(item, info);
    }
    
	@Override
	public final void a(String url,
			int errorCode) {

		// Only these error codes mark the server as bad
		if ((errorCode != -3) && (errorCode != -1))
			return;

		// Any other error code leaves lastBadUrl unchanged.
		owner.lastBadUrl = url;
	}

}
