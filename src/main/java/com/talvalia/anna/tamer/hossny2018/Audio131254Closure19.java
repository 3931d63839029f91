/*
 * Failure path for a track-info lookup: closes the progress dialog and shows a long toast saying
 * the information could not be fetched.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

final class Audio131254Closure19 implements Runnable
{
    final Audio131254 owner;
    

    Audio131254Closure19(Audio131254 audio)
    {
        owner = audio;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public final void run()
    {
        owner.removeDialog(Audio131254.GET_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
