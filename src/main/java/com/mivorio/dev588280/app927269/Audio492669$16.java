package com.mivorio.dev588280.app927269;

final class Audio492669$16 implements MetadataFetchTask.FileSelectListener {
    final Audio492669 outer;
    
    final AudioItem item;

    Audio492669$16(Audio492669 paramAudio492669,AudioItem cur) {
		outer = paramAudio492669;
		item = cur;
	}

	@Override
	public final void onTrackInfoFetched(final TrackInfo2 inTrackInfo) {
    	outer.copyTrackInfoAndDisplayTrackInfoDialog( item, inTrackInfo);
	}
	
    @Override
    public final void onFetchError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the URL on the outer class; all other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
        }
    }
}
