/*
 * Shows dialog 2 for an item without any track lookup result: dialog 3 is removed, the fields are
 * reset and prepared, then only the item's title and description are filled and the other fields
 * are cleared.
 */
package com.mivorio.dev588280.app927269;

final class Audio492642$18
	implements Runnable
{

	final Audio492642 this$0;
	final AudioItem item;

	Audio492642$18(Audio492642 audio492642, AudioItem audioitem)
	{
		this$0 = audio492642;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio492642.resetTrackInfo(this$0);
		Audio492642.prepareTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio492642.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
