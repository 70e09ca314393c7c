/*
 * A TrackInfoListener that removes dialog 3, clears the track fields of audio and refills them
 * from the item and the received info, then updates the views, prepares the dialog and shows
 * dialog 2. When info is null, artist, album and year are set to empty; the Shoutcast field is
 * emptied in both cases.
 */
package com.mivorio.dev588280.app927269;

final class TrackInfoHandler
implements com.mivorio.dev588280.app927269.TrackInfoListener
{
	final Audio492652 audio;
	final AudioItem item;
	TrackInfoHandler(Audio492652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);
		Audio492652.clearTrackInfo(this.audio);
		this.audio.trackTitle = this.item.title;
		if (info != null) {
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		}
		else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio492652.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio492652.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
