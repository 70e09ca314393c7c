package com.mivorio.dev588280.app927269;

final class Audio492646$18
  implements Runnable
{
  final Audio492646 audio;
  final AudioItem item;
  
  Audio492646$18(Audio492646 paramAudio492646, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492646;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Used when no track info is available. Only title and description come from the item; every
    // other field is blanked before dialog 2.
    audio.removeDialog(3);
    Audio492646.access$5300(audio);
    Audio492646.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio492646.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
