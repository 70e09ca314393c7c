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
        audio.showTrackInfo(this.item, info);
    }

    /**
     * Only info codes -3 and -1 record the message. Other codes are ignored.
     */
    @Override
    public final void onPathChanged(String errorMessage, int info) {
        if (info == -3 || info == -1) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
