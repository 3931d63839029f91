/*
 * Metadata load listener bound to one Audio131246 activity and audio item. A successful load shows
 * track info for that item, while HTTP-status and not-a-status-page errors store the message in
 * lastBadHtml; other error codes are ignored.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio131246Closure16 implements MetadataTask.LoadListener {
  final Audio131246 activity;
  final AudioItem item;
  
  Audio131246Closure16(Audio131246 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(StreamStatus result) {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    switch(errorCode) {
      default:
        break;
      case MetadataTask.ERROR_HTTP_STATUS:
      case MetadataTask.ERROR_NOT_STATUS_PAGE:
        this.activity.lastBadHtml = message;
        break;
    } 
  }
}
