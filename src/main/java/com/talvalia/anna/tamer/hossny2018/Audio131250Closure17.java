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
		public final void onResult(TrackInfo ti) {
			activity.removeDialog(3);
			Audio131250.access$5100(activity);
			activity.trackInfoTitle = item.title;
			if (ti != null) {
				activity.trackInfoArtist = ti.artist;
				activity.trackInfoAlbum = ti.album;
				activity.trackInfoYear = ti.year;
			} else {
				// No track info available
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio131250.access$4900(activity);
			activity.showingTrackInfo = true;
			Audio131250.access$5300(activity);
			activity.showDialog(2);
		}
	}
