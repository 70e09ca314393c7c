/*
 * Listener tied to one Audio492662 and one AudioItem: it passes fetched track info with that item
 * to access$3300 and keeps the reported url as trackInfoMessage for codes -1 and -3.
 */
package com.mivorio.dev588280.app927269;

final class Audio492662$16
  implements MetadataFetchTask.FileSelectListener
{
  final Audio492662 audio;
  final AudioItem item;

  Audio492662$16(Audio492662 paramAudio492662, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492662;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    Audio492662.access$3300(this.audio, this.item, paramTrackInfo2);
  }

  @Override
  public final void onStatus(String url, int errorCode)
  {
    // Any other code leaves trackInfoMessage unchanged.
    if ((errorCode == -1) || (errorCode == -3))
      this.audio.trackInfoMessage = url;
  }
}
