/*
 * Closes dialog 3 and reports with a long toast that track information could not be fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492645$19
  implements Runnable
{
  final Audio492645 audio;
  
  Audio492645$19(Audio492645 paramAudio492645)
  {
    this.audio = paramAudio492645;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
