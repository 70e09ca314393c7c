package com.mivorio.dev588280.app927269;

/**
 * Shows the info dialog using only the item's own title and description. Every field that would
 * come from fetched track info is blanked.
 */
final class AudioShowInfoRunnable implements Runnable {
    final Audio492656 audio;
    final AudioItem item;

    AudioShowInfoRunnable(Audio492656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio492656.access$5300(audio);
        Audio492656.access$5500(audio);
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        Audio492656.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
