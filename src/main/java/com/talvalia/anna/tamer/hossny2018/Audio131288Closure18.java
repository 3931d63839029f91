package com.talvalia.anna.tamer.hossny2018;

final class Audio131288Closure18 implements Runnable {
    final Audio131288 activity;
    final AudioItem item;

    Audio131288Closure18(Audio131288 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio131288.access$5100(this.activity);
        Audio131288.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio131288.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
