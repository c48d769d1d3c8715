/*
 * Runs one HTTP request in doInBackground with a new DefaultHttpClient and returns the body
 * decoded as UTF-8, or null for a missing entity or a failure. An exception is kept in error, so
 * onPostExecute on the main thread can choose between the manager's restResultReceiver.onError and
 * resultReceived.
 */
package com.ixsario.gomdroid.utils.rest;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request off the main thread and hands the response body to the manager's
 * resultReceived on the main thread. A failed request reaches a RestResultReceiver's onError; a
 * ResultReceiver gets null.
 */
public class RestAPITask extends AsyncTask<Void, Void, String> {
    private final RestApiManager manager;
    private final HttpRequestBase request;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders the two, so no lock
     * is needed.
     */
    private Exception error;

    public RestAPITask(RestApiManager manager, HttpRequestBase request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpParams httpParams = new BasicHttpParams();
        // Both the connect timeout and the read timeout take milliseconds, so a constant of 30
        // seconds would become 30000.
        HttpConnectionParams.setConnectionTimeout(httpParams, FinalVariables.HTTP_REQUEST_TIMEOUT_IN_SECS * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, FinalVariables.HTTP_REQUEST_TIMEOUT_IN_SECS * 1000);
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpEntity entity = client.execute(request).getEntity();
            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            Log.e(FinalVariables.LOG_TAG, "Request failed: " + request.getURI(), e);
            error = e;
            return null;
        } finally {
            // Releases the connection on success and on failure alike, after the body has been
            // read into a String.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String responseBody) {
        // Without a RestResultReceiver a failure reaches resultReceived as a null body, the same
        // as a response with no entity.
        if (error != null && manager.usingRestResultReceiver) {
            manager.restResultReceiver.onError(error);
        } else {
            manager.resultReceived(responseBody);
        }
    }
}
