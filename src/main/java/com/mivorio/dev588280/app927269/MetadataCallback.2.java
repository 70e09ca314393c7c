/*
 * Passes the outcome of a Shoutcast info fetch for one AudioItem back to its Audio492659 activity.
 * On success, the activity's access$3300 method gets the item and the info. On some error codes,
 * the html is stored on the activity.
 */
package com.mivorio.dev588280.app927269;

final class MetadataCallback implements ShoutcastInfoFetcher.AudioDialogCallback
{

    MetadataCallback(Audio492659 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio492659.access$3300(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only -1 and -3 keep the returned html in lastBadUrl. -2 and any other code discard it.
        switch(errorCode)
        {
        case -2: 
        default:
            return;

        case -3:
        case -1:
            audio.lastBadUrl = html;
            break;
        }
        
    }

    final Audio492659 audio;
    final AudioItem item;
}
