/*
 * Listener given to TrackInfoFetcher for one AudioItem: onTrackInfo passes the result, together
 * with that item, to the activity's showTrackInfo, and onResult records nothing for any other
 * error code.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoFetchListener implements TrackInfoFetcher.Listener {
    final Audio492671 activity;
    final AudioItem item;

    TrackInfoFetchListener(Audio492671 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in the activity's lastBadUrl.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadUrl = url;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
