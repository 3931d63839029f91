/*
 * Fallback that closes the progress dialog and shows the track-info dialog with only the item's
 * title and description. Artist, album, year and shoutcast are blanked, and the scroll position is
 * reset to the top.
 */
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
        owner.removeDialog(Audio131254.GET_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum = owner.trackInfoYear =
                owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio131254.TRACK_INFO_DIALOG);
    }
}
