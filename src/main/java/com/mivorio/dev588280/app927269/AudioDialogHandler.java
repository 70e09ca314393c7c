package com.mivorio.dev588280.app927269;

final class AudioDialogHandler
implements com.mivorio.dev588280.app927269.ShoutcastInfoFetcher.AudioDialogCallback
{
	final Audio492652 audio;
	final AudioItem item;
	AudioDialogHandler(Audio492652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		Audio492652.showTrackInfo(this.audio, this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Codes -1 and -3 keep the URL in lastBadUrl. Code -2 and any other code are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.audio.lastBadUrl = url;
			break;
		case -2:
			break;
		default:
		}
	}
}
