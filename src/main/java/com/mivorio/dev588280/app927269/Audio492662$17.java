/*
 * Callback that closes dialog 3, fills the owner's info fields from the item and the fetched
 * TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev588280.app927269;

final class Audio492662$17
  implements TrackInfoCallback
{
  final Audio492662 audio;
  final AudioItem item;

  Audio492662$17(Audio492662 paramAudio492662, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492662;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio492662.access$5300(this.audio);
    this.audio.infoItemTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with title, artist and album set to empty strings
    // rather than null.
    if (paramTrackInfo != null)
    {
      this.audio.infoTitle = paramTrackInfo.title;
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.audio.infoTitle = "";
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
    }
    this.audio.infoNotes = "";
    this.audio.infoItemFile = this.item.fileName;
    Audio492662.access$5100(this.audio);
    // Set before showDialog(2), so the flag is already true when the dialog is created.
    this.audio.infoDialogPending = true;
    Audio492662.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
