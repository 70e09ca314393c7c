/*
 * Runnable that opens info dialog 2 for one item with only the item title and file name, leaving
 * the fetched fields blank.
 */
package com.mivorio.dev588280.app927269;

final class Audio492662$18
  implements Runnable
{
  final Audio492662 audio;
  final AudioItem item;

  Audio492662$18(Audio492662 paramAudio492662, AudioItem paramAudioItem)
  {
    this.audio = paramAudio492662;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio492662.access$5300(this.audio);
    // Unlike the TrackInfo callback, access$5500 runs here before the info fields are filled.
    Audio492662.access$5500(this.audio);
    this.audio.infoItemTitle = this.item.title;
    this.audio.infoTitle = "";
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoNotes = "";
    this.audio.infoItemFile = this.item.fileName;
    Audio492662.access$5100(this.audio);
    this.audio.infoDialogPending = true;
    this.audio.showDialog(2);
  }
}
