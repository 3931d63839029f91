/*
 * Handles the track-info lookup result for one item by closing the progress dialog, clearing the
 * activity's task and pending item, filling its track-info fields and opening the info dialog.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio131288Closure17 implements ResultListener {
    final Audio131288 activity;
    final AudioItem item;

    Audio131288Closure17(Audio131288 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this.activity.removeDialog(Audio131288.DIALOG_GETTING_TRACK_DATA);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // Title and description always come from the item; only artist, album and year come from
        // the result, and they are blanked when the result is null.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(Audio131288.DIALOG_SHOW_TRACK_INFO);
    }
}
