/*
 * Ends a failed track-info lookup by dismissing the loading dialog and showing a long toast with
 * the unable_to_get_track_info message.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

	final class Audio131250Closure19 implements Runnable {
		final Audio131250 activity;

		Audio131250Closure19(Audio131250 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(Audio131250.PLAYLIST_TRACK_INFO_LOADING);
	        Toast.makeText(
	        		activity, 
	        		R.string.unable_to_get_track_info, 
	        		Toast.LENGTH_LONG).show();
		}
	}
