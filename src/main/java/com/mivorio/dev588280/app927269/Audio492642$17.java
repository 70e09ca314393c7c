/*
 * Loads a TrackInfo result into the activity's track-info fields and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * result or become empty strings when it is null, and the shoutcast field is cleared.
 */
package com.mivorio.dev588280.app927269;

final class Audio492642$17
	implements TrackInfoListener
{

	final Audio492642 this$0;
	final AudioItem item;

	Audio492642$17(Audio492642 audio492642, AudioItem audioitem)
	{
		this$0 = audio492642;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio492642.resetTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio492642.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Audio492642.prepareTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
