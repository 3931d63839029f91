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
    public final void onLoaded(StreamStatus trackResult)
    {
        owner.showTrackInfoDialog(item, trackResult);
    }

    @Override
    public final void onError(String errorHtml, int errorType)
    {
        switch (errorType)
        {
        case MetadataTask.ERROR_HTTP_STATUS:
        case MetadataTask.ERROR_NOT_STATUS_PAGE:
            owner.lastErrorHtml = errorHtml;
            break;
        default:
            break;
        }
    }
}
