/*
 * Forwards loaded Shoutcast info for its item to the owning Audio492647. On failure with error
 * code -3 or -1 it records the URL in lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoDialogCallback implements MetadataTask2.AudioDialogCallback {
    final Audio492647 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio492647 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
    	owner.onTrackInfoReady(item, shoutcastInfo);
    }

    @Override
    public final void onLoadFailed(String url, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadUrl = url;
        }
    }
}
