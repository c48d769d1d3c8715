package com.ixsario.gomdroid.utils.rest;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request off the main thread and hands the response body to the manager's
 * resultReceived on the main thread. A failed request reaches a RestResultReceiver's onError; a
 * ResultReceiver gets null.
 */
public class RestAPITask extends AsyncTask<Void, Void, String> {
    private final RestApiManager manager;
    private final HttpRequestBase request;
    private Exception error;

    public RestAPITask(RestApiManager manager, HttpRequestBase request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    protected String doInBackground(Void... params) {
        int timeout = FinalVariables.HTTP_REQUEST_TIMEOUT_IN_SECS * 1000;
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build());
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            Log.e(FinalVariables.LOG_TAG, "Request failed: " + request.getURI(), e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String responseBody) {
        if (error != null && manager.usingRestResultReceiver) {
            manager.restResultReceiver.onError(error);
        } else {
            manager.resultReceived(responseBody);
        }
    }
}
