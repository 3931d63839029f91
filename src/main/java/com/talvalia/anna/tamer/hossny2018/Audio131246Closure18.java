/*
 * Opens the track-info dialog with only the item's title and description. It dismisses the waiting
 * dialog, clears the pending task and item, and blanks the remaining fields without needing a
 * lookup result.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio131246Closure18 implements Runnable {
  final Audio131246 activity;
  final AudioItem item;
  
  Audio131246Closure18(Audio131246 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio131246.DIALOG_WAITING_TRACK_INFO_ID);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll position is reset to 0 so the dialog opens at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio131246.DIALOG_TRACK_INFO_ID);
  }
}
