package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.os.AsyncTask;

/**
 * The base of the tasks that read a track's info in the background; a screen
 * keeps the running one to cancel it.
 */
public abstract class FetchTrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
