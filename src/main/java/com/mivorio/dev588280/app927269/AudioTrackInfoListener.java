package com.mivorio.dev588280.app927269;

/**
 * Fills the info fields from fetched track info, then replaces dialog 3 with dialog 2.
 */
final class AudioTrackInfoListener implements TrackInfoCallback {
    final Audio492656 audio;
    final AudioItem item;

    AudioTrackInfoListener(Audio492656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio492656.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio492656.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio492656.access$5500(audio);
        audio.showDialog(2);
    }
}
