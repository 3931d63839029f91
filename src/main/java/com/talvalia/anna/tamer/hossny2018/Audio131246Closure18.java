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
    Audio131246 audio = this.activity;
    String title = item.title;
    audio.trackInfoTitle = title;
    audio = this.activity;
    audio.trackInfoArtist = "";
    audio = this.activity;
    audio.trackInfoAlbum = "";
    audio = this.activity;
    audio.trackInfoYear = "";
    audio = this.activity;
    audio.trackInfoShoutcast = "";
    audio = this.activity;
    title = item.description;
    audio.trackInfoDescription = title;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio131246.DIALOG_TRACK_INFO_ID);
  }
}
