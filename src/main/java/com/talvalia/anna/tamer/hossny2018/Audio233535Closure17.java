/*
 * Result callback for a track info lookup of one item: it dismisses dialog 3, clears the task
 * reference, fills the activity's track info fields, marks track info as shown and then opens
 * dialog 2.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio233535Closure17
implements ResultListener
{
  final Audio233535 activity;
  final AudioItem item;

  Audio233535Closure17(Audio233535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With a null result the artist, album and year are set to empty strings, but the dialog is
    // still shown with the item's title and description.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.gettingTrackInfoItem = null;
    this.activity.showDialog(2);
  }
}
