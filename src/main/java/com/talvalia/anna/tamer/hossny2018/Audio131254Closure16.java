/*
 * Listener that hands loaded stream metadata for one audio item to the owner's track-info dialog.
 * On an HTTP-status or not-status-page error it keeps the message in owner.lastErrorHtml, and it
 * ignores other error codes.
 */
package com.talvalia.anna.tamer.hossny2018;

final class Audio131254Closure16 implements MetadataTask.LoadListener 
{
    final Audio131254 owner;
    final AudioItem item; 
    
    
    Audio131254Closure16(Audio131254 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(StreamStatus result)
    {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode)
        {
        case MetadataTask.ERROR_HTTP_STATUS:
        case MetadataTask.ERROR_NOT_STATUS_PAGE:
            owner.lastErrorHtml = message;
            break;
        default:
            break;
        }
    }
}
