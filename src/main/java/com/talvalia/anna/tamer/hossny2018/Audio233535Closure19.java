/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be got,
 * leaving every track info field unchanged.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

final class Audio233535Closure19
  implements Runnable
{
  final Audio233535 activity;

  Audio233535Closure19(Audio233535 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
