/*
 * Callback tying an Audio492668 to one AudioItem during a metadata fetch: fetched track info is
 * passed to displayHtmlFileTrackInfo for that item, and errors with code -1 or -3 store the
 * failing URL in lastBadUrl.
 */
package com.mivorio.dev588280.app927269;

final class Audio492668$16
    implements MetadataFetchTask.FileSelectListener
{

    final Audio492668 audio;
    final AudioItem item;

    Audio492668$16(Audio492668 audio492668, AudioItem audioitem)
    {
        audio = audio492668;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoFetched(TrackInfo2 trackinfo2)
    {
        // The item captured at construction is used, so each fetch reports against its own item.
        audio.displayHtmlFileTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onFetchError(String url, int errorCode)
    {
        // Only codes -1 and -3 record the URL in lastBadUrl; every other code, listed or not,
        // is ignored.
        switch (errorCode)
        {
        case -6: 
        case -5: 
        case -4: 
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadUrl = url;
            break;
        }
    }
}
