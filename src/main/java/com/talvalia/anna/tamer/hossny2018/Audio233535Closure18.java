/*
 * Runnable that shows the track info dialog for one item without any lookup data, setting the same
 * fields as the null-result path of Audio233535Closure17 before it opens dialog 2.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio233535Closure18
  implements Runnable
{
  final Audio233535 activity;
  final AudioItem item;

  Audio233535Closure18(Audio233535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
