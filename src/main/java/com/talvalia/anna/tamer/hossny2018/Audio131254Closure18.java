package com.talvalia.anna.tamer.hossny2018;

final class Audio131254Closure18 implements Runnable
{
    final Audio131254 owner;
    final AudioItem item;


    Audio131254Closure18(Audio131254 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio131254.access$5100(owner);
        Audio131254.access$5300(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum = owner.trackInfoYear =
                owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio131254.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
