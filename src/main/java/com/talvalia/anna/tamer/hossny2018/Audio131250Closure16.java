/*
 * Passes the result of a metadata load for one audio item back to the activity. A result goes to
 * showTrackInfo with that item. For errors, only the two listed codes store the message in
 * lastBadHtml, and all other codes are ignored.
 */
package com.talvalia.anna.tamer.hossny2018;

	final class Audio131250Closure16
	implements MetadataTask.LoadListener {
		final Audio131250 activity;
		final AudioItem item;

		Audio131250Closure16(Audio131250 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onLoaded(StreamStatus result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Remember the URL for these failure codes
			switch (errorCode) {
			case MetadataTask.ERROR_HTTP_STATUS:
			case MetadataTask.ERROR_NOT_STATUS_PAGE:
				activity.lastBadHtml = message;
				break;
			default:
				break;
			}
		}
	}
