/*
 * Completion callback for a track-info lookup. It closes the progress dialog and clears the task
 * and the pending item. It then fills the owner's track-info fields from the result, or with empty
 * strings when the result is null, and opens the track-info dialog scrolled to the top.
 */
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
        owner.removeDialog(Audio131254.GET_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        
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
        // A lookup through this path never supplies the shoutcast field, so it is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(Audio131254.TRACK_INFO_DIALOG);
    }
}
