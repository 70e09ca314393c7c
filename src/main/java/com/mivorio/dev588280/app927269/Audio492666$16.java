/*
 * Forwards metadata results for one AudioItem to the given Audio492666. Shoutcast info is shown
 * through showTrackInfo, and a URL is stored as lastBadUrl on the two listed error codes.
 */
package com.mivorio.dev588280.app927269;

final class Audio492666$16
implements MetadataTask2.AudioDialogCallback {
    final Audio492666 audio;
    final AudioItem item;

    Audio492666$16(Audio492666 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        // Passes along the item captured at construction, so the info is shown against the track
        // it was requested for.
        audio.showTrackInfo(this.item, info);
    }

    /**
     * Only error codes -3 and -1 record the URL. Other codes are ignored.
     */
    @Override
    public final void onPathChanged(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
