package com.mivorio.dev588280.app927269;

/**
 * MetadataFetchTask callback that stores the failed URL on the activity, but only for error
 * codes -3 and -1.
 */
final class AudioFileSelectListener implements MetadataTask.Listener {
    final Audio492656 audio;
    final AudioItem item;

    AudioFileSelectListener(Audio492656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code leaves lastBadUrl unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadUrl = url;
        }
    }
}
