package com.mivorio.dev588280.app927269;

/* Listener for the Shoutcast info download */
final class Audio492673$16 implements ShoutcastInfoDownloader.AudioDialogCallback {
    private final Audio492673 outer;

    private final AudioItem item;

    Audio492673$16(final Audio492673 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onItemLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
    
    @Override
    public final void onItemFailed(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL; other failures drop it.
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadUrl = url;
        }
    }
}
