/*
 * Runs one HttpHelp request off the main thread and passes the result to an OnDataFinishedListener
 * on the main thread. Callers must register the listener with AddListenDataFinished before
 * execute, since onPostExecute calls it without a null check.
 */
package com.veldatia.tsridiopen.http;

import android.os.AsyncTask;

public class WebapiOperTask extends AsyncTask<String, Void, String> {
    OnDataFinishedListener onDataFinishedListener;

    public void AddListenDataFinished(OnDataFinishedListener onDataFinishedListener) {
        this.onDataFinishedListener = onDataFinishedListener;
    }

    @Override // android.os.AsyncTask
    protected String doInBackground(String... params) {
        try {
            if (params[0].toLowerCase().equals("get")) {
                return HttpHelp.get(params[1]);
            }
            if (params[0].toLowerCase().equals("post")) {
                String data = "";
                if (params.length > 2) {
                    data = params[2];
                }
                return HttpHelp.doJsonPost(params[1], data);
            }
            return HttpHelp.get(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(String result) {
        if (result != null) {
            this.onDataFinishedListener.onDataSuccessfully(result);
        } else {
            this.onDataFinishedListener.onDataFailed();
        }
    }
}
