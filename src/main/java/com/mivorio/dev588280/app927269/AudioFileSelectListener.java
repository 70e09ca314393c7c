package com.mivorio.dev588280.app927269;

/**
 * MetadataFetchTask callback that stores the chosen file on the activity, but only for action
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
    public final void onError(String file, int action) {
        // Any other action code leaves selectedFile unchanged.
        if (action == -3 || action == -1) {
            this.audio.lastBadHtml = file;
        }
    }
}
