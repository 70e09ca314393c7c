package com.mivorio.dev588280.app927269;

/**
 * Only error codes -3 and -1 store the returned text in lastBadUrl; any other code leaves it
 * unchanged.
 */
final class Audio492646$16
  implements MetadataTask2.AudioDialogCallback
{
  final Audio492646 audio;
  final AudioItem item;
  
  Audio492646$16(Audio492646 paramAudio492646, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492646;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    Audio492646.access$3300(this.audio, this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // The text is kept only for these two codes.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadUrl = paramString;
    }
  }
}
