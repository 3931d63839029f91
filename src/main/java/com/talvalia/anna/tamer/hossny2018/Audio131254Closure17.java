package com.talvalia.anna.tamer.hossny2018;

final class Audio131254Closure17 implements ResultListener 
{
    final Audio131254 owner;
    final AudioItem item; 
    
    
    Audio131254Closure17(Audio131254 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio131254.access$5100(owner);
        
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = 
                owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio131254.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio131254.access$5300(owner);
        owner.showDialog(2);
    }
}
