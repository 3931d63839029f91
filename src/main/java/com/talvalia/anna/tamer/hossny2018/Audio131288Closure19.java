/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

final class Audio131288Closure19 implements Runnable {
    final Audio131288 activity;

    Audio131288Closure19(Audio131288 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio131288.DIALOG_GETTING_TRACK_DATA);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
