/*
 * Fallback that shows dialog 2 with only the item's title and description, clearing the artist,
 * album, year and Shoutcast fields first.
 */
package com.mivorio.dev588280.app927269;

final class Audio492645$18
  implements Runnable
{
  final Audio492645 audio;
  final AudioItem item;
  
  Audio492645$18(Audio492645 paramAudio492645, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492645;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio492645.access$5300(audio);
    Audio492645.access$5500(audio);
    audio.trackInfoTitle = item.title;
    // Emptied fields keep earlier track data from showing beside this item's title.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio492645.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
