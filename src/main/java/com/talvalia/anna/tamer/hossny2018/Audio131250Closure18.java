/*
 * Opens the track-info dialog for one item without any looked-up data, the same as
 * Audio131250Closure17 does for a null result. Title and description come from the item, and every
 * other field is blanked.
 */
package com.talvalia.anna.tamer.hossny2018;

	final class Audio131250Closure18 implements Runnable {
		final Audio131250 activity;
		final AudioItem item;

		Audio131250Closure18(Audio131250 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(Audio131250.PLAYLIST_TRACK_INFO_LOADING);
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Audio131250.PLAYLIST_TRACK_INFO_DIALOG);
		}
	}
