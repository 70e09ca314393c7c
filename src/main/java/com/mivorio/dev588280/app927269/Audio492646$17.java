package com.mivorio.dev588280.app927269;

final class Audio492646$17 implements TrackInfoListener
{
  final Audio492646 audio;
  final AudioItem item;
  
  Audio492646$17(Audio492646 paramAudio492646, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492646;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before any track-info field is set or dialog 2 is shown.
    audio.removeDialog(3);
    Audio492646.access$5300(audio);
    audio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from a previously shown item never
    // reach dialog 2.
    if (paramTrackInfo != null)
    {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio492646.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio492646.access$5500(audio);
    audio.showDialog(2);
  }
}
