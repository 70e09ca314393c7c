package com.mivorio.dev588280.app927269;

final class TrackInfoFetchListener implements TrackInfoFetcher.Listener {
    final Audio492671 activity;
    final AudioItem item;

    TrackInfoFetchListener(Audio492671 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(String response, int resultCode) {
        // Only result codes -3 and -1 keep the raw response in the activity's lastBadHtml.
        if ((resultCode == -3) || (resultCode == -1))
            this.activity.lastBadHtml = response;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
