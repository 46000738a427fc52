/*
 * Fetches the body of one URL with HttpURLConnection on AsyncTask's background thread. It keeps
 * either the text or the exception, then on the main thread calls onSuccess or onFailure.
 */
package com.dalvirio.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvirio.sdk.interfaces.OnJsonTaskEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * GETs a URL off the main thread and hands the body, or what went wrong, to the listener on the
 * main thread.
 */
public class JsonTask extends AsyncTask<String, Void, String> {
    private final OnJsonTaskEventListener<String> mCallBack;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    private Exception mException;

    public JsonTask(Context context, OnJsonTaskEventListener<String> callback) {
        mCallBack = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // Any status other than 200 becomes an exception, and so a failure for the
                // listener.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + urls[0]);
                }
                try (InputStream in = connection.getInputStream()) {
                    // The "\\A" delimiter makes next() return the whole stream as one token; an
                    // empty body throws instead, which the catch turns into a failure.
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
            } finally {
                // Runs on success and on every failure path.
                connection.disconnect();
            }
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mException == null) {
            mCallBack.onSuccess(result);
        } else {
            mCallBack.onFailure(mException);
        }
    }
}
