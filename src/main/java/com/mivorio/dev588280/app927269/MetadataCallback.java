package com.mivorio.dev588280.app927269;

/*package-local*/ final class MetadataCallback implements ShoutcastInfoFetcher.AudioDialogCallback {
    
    final Audio492649 owner;
    final AudioItem item;
    
    MetadataCallback(Audio492649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onShoutcastInfoReady(final ShoutcastInfo shoutcastInfo) {
         Audio492649.access$3300(owner,item, shoutcastInfo);
    }

    @Override
    public void onSelectionResult(final String url, final int option) {
        // Only options -3 and -1 record the URL in lastBadUrl. Any other option leaves it
        // unchanged.
        if (option != -3 && option != -1) {
            return;
        }
        owner.lastBadUrl = url;
    }
    
}
