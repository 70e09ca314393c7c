/*
 * A Runnable that removes dialog 3, clears the track fields of audio and prepares the dialog, then
 * fills in the item's title and description with empty artist, album, year and Shoutcast fields,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoDefaultsRunnable
implements Runnable
{
	final Audio492652 audio;
	final AudioItem item;
	TrackInfoDefaultsRunnable(Audio492652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio492652.clearTrackInfo(this.audio);
		Audio492652.prepareTrackInfoDialog(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio492652.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
