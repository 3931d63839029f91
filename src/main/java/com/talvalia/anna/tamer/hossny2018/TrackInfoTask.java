package com.talvalia.anna.tamer.hossny2018;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows about a track: the screens keep the running one
 * to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
