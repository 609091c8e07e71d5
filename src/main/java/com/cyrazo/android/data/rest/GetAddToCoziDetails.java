/*
 * Runs RestCaller.getAddToCoziDetails off the UI thread. On the UI thread it then stores the JSON
 * result and runs the caller's Runnable, which can read that result through getResult.
 */
package com.cyrazo.android.data.rest;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Task to retrieve Add to Cozi details off the UI thread.
 */
public class GetAddToCoziDetails extends AsyncTask<Void, Void, JSONObject> {

    private Context mContext = null;
    private String mUrl = null;
    private Runnable mRunnable = null;
    private JSONObject mResult = null;

    public GetAddToCoziDetails(Context context, String url, Runnable runnable) {
        this.mContext = context;
        this.mUrl = url;
        this.mRunnable = runnable;
    }

    @Override
    protected JSONObject doInBackground(Void... notUsed) {
        return RestCaller.getAddToCoziDetails(mContext, mUrl);
    }

    /**
     * Returns null before onPostExecute runs, and also when the fetch itself returned null.
     */
    public JSONObject getResult() {
        return mResult;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        this.mResult = result;
        // mResult is set first so the callback can read it; the Runnable must be non-null.
        mRunnable.run();
    }

}
