package com.talvalia.anna.tamer.hossny2018;

final class Audio233535Closure16
implements MetadataTask.LoadListener
{
  final Audio233535 activity;
  final AudioItem item;

  Audio233535Closure16(Audio233535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    this.activity.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.activity.lastBadHtml = paramString;
      break;
    default: 
      break;
    }
  }
}
