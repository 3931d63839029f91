/*
 * Handles a track-info lookup for one item: it dismisses the loading dialog, clears the activity's
 * task and pending item, fills the activity's track-info fields, and then shows the info dialog.
 */
package com.talvalia.anna.tamer.hossny2018;

	final class Audio131250Closure17
	implements ResultListener { 
		final Audio131250 activity;
		final AudioItem item;
		
		Audio131250Closure17(Audio131250 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onResult(TrackInfo trackInfo) {
			activity.removeDialog(Audio131250.PLAYLIST_TRACK_INFO_LOADING);
			activity.infoTask = null;
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with the item's title and description and a
			// blank artist, album and year.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// No track info available
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// Scroll position is reset for each item, and every field is set before showDialog is
			// called.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.showDialog(Audio131250.PLAYLIST_TRACK_INFO_DIALOG);
		}
	}
