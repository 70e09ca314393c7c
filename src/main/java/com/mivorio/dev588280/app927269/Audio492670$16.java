package com.mivorio.dev588280.app927269;

/**
 * This is bound to one item. Results only update outer.lastBadUrl, and info starts playback of that
 * item.
 */
final class Audio492670$16 implements MetadataTask2.AudioDialogCallback {
    final Audio492670 outer;
    final AudioItem item;

    Audio492670$16(Audio492670 audio492670, AudioItem audioitem)
    {
        super();
        outer = audio492670;
        item = audioitem;
    }

    @Override
    public final void onResult(String url, int errorCode)
    {
      // Only codes -3 and -1 store url; every other code is ignored.
      switch (errorCode)
      {
      default:
          return;
      case -3: 
          outer.lastBadUrl = url;
          return;
      case -1:
          outer.lastBadUrl = url;
          break;
      }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        outer.doPlay(item, shoutcastinfo);
    }

}
