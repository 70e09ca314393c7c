/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492662$19
  implements Runnable
{
  final Audio492662 audio;

  Audio492662$19(Audio492662 paramAudio492662)
  {
    this.audio = paramAudio492662;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
