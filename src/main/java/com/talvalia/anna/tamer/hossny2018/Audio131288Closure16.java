/*
 * Receives the metadata lookup result for one audio item: on success the activity shows that
 * item's track info, and on an HTTP-status or not-status-page error the returned message is kept
 * in the activity's lastTrackInfoHtml.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio131288Closure16 implements MetadataTask.LoadListener {
    final Audio131288 activity;
    final AudioItem item;

    Audio131288Closure16(Audio131288 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Error codes other than these two are ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_HTTP_STATUS:
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
                this.activity.lastTrackInfoHtml = message;
                break;
            default:
                break;
        }
    }
}
