package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492646$19
  implements Runnable
{
  final Audio492646 audio;
  
  Audio492646$19(Audio492646 paramAudio492646)
  {
    this.audio = paramAudio492646;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3, then shows a long toast (duration 1 is Toast.LENGTH_LONG).
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
