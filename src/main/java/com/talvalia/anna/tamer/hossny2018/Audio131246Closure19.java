/*
 * Dismisses the track-info waiting dialog and shows a long toast saying track info could not be
 * retrieved, without opening the track-info dialog.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

final class Audio131246Closure19 implements Runnable {
  final Audio131246 activity;
  
  Audio131246Closure19(Audio131246 audio) {
    this.activity = audio;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio131246.DIALOG_WAITING_TRACK_INFO_ID);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
