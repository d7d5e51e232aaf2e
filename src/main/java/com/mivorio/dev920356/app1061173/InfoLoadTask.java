package com.mivorio.dev920356.app1061173;

import android.os.AsyncTask;

/**
 * A background lookup of track information whose result reaches its listener on the main thread,
 * and never after it is cancelled.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
