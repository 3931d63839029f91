/*
 * Listener for a metadata load of one item: on success it passes that item and the result to the
 * activity's showTrackInfo, and on error it keeps the message as lastBadHtml only for the
 * HTTP-status and not-status-page codes.
 */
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
  public final void onLoaded(StreamStatus result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int errorCode)
  {
    switch (errorCode)
    {
    case MetadataTask.ERROR_HTTP_STATUS: 
    case MetadataTask.ERROR_NOT_STATUS_PAGE: 
      this.activity.lastBadHtml = message;
      break;
    default: 
      break;
    }
  }
}
