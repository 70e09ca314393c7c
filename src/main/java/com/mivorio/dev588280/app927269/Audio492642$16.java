/*
 * Metadata callback for one AudioItem: a ShoutcastInfo result goes to Audio492642.showTrackInfo
 * together with that item, and error codes -3 and -1 store the failing URL in lastBadUrl while
 * other codes are ignored.
 */
package com.mivorio.dev588280.app927269;

final class Audio492642$16
	implements MetadataTask2.AudioDialogCallback
{

	final Audio492642 this$0;
	final AudioItem item;

	Audio492642$16(Audio492642 audio492642, AudioItem audioitem)
	{
		this$0 = audio492642;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio492642.showTrackInfo(this$0, item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			this$0.lastBadUrl = url;
	}
}
