/*
 * Builds Apache HttpClient requests from a base URI and an optional list of name/value pairs, and
 * hands each request to a RestAPITask along with this manager. The constructor used decides which
 * of two callback interfaces gets results, and usingRestResultReceiver records that choice. get
 * and delete put the pairs in the query string, post sends them as a JSON object after a
 * "details=" prefix, and put sends them as a form-encoded body. resultReceived takes a response
 * body and passes the parsed value to the chosen receiver's preResultReceived.
 */
package com.ixsario.gomdroid.utils.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiManager {
    String uri;
    /**
     * When this is null, no parameters are sent: the URI gets only a bare "?" for get and delete,
     * and no body for post and put.
     */
    List<NameValuePair> param = null;
    ResultReceiver resultReceiver;
    RestResultReceiver restResultReceiver;

    /**
     * Only the first constructor sets this to true. The receiver field for the other interface
     * stays null, so this flag must match whichever receiver was actually supplied.
     */
    Boolean usingRestResultReceiver = false;

    public RestApiManager(String uri, RestResultReceiver restResultReceiver,
                          List<NameValuePair> param) {
        this.uri = uri;
        this.param = param;
        this.restResultReceiver = restResultReceiver;
        usingRestResultReceiver = true;
    }

    public RestApiManager(String uri, ResultReceiver resultReceiver) {
        this.uri = uri;
        this.resultReceiver = resultReceiver;
    }

    public RestApiManager(String uri, ResultReceiver resultReceiver,
                          List<NameValuePair> param) {
        this.uri = uri;
        this.param = param;
        this.resultReceiver = resultReceiver;
        usingRestResultReceiver = false;
    }

    public void delete() {
        // Builds the same query string as get.
        HttpRequestBase req = new HttpDelete(urlEncoded());

        new RestAPITask(this, req).execute();
    }

    private String urlEncoded() {
        String newUri = uri + "?";

        String type = "UTF-8";
        if (param != null) {
            for (NameValuePair pair : param) {
                try {
                    newUri = newUri + URLEncoder.encode(pair.getName(), type) + "=" + URLEncoder.encode(pair.getValue(), type) + "&";

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return newUri;
    }


    public void get() {
        HttpRequestBase req = new HttpGet(urlEncoded());

        new RestAPITask(this, req).execute();
    }


    public void post() {

        HttpPost req = new HttpPost(uri);
        StringEntity params = null;

        if (param != null) {
            try {
                JSONObject jsonParam = new JSONObject();
                for (NameValuePair p : param) {
                    jsonParam.put(p.getName(), p.getValue());
                }

                // For the pair ("a","1") the body is details={"a":"1"}. If building the JSON
                // throws, no entity is set, but the header is still added and the request is still
                // sent.
                params = new StringEntity("details=" + jsonParam.toString(), "UTF-8");
                req.setEntity(params);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            req.addHeader("content-type", "application/json");
        }

        new RestAPITask(this, req).execute();
    }

    public void put() {
        HttpPut req = new HttpPut(uri);

        UrlEncodedFormEntity paramEncoded = null;
        if (param != null) {
            try {
                // If encoding fails, paramEncoded stays null and the request goes out with no
                // body.
                paramEncoded = new UrlEncodedFormEntity(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            req.setEntity(paramEncoded);
        }


        new RestAPITask(this, req).execute();
    }


    /**
     * Parses the body as a JSON object first, then as an array, then falls back to the raw string.
     * For example, "[1,2]" fails as an object but arrives as a JSONArray, while "ok" arrives as a
     * String. A null body sends a null JSONObject. Only preResultReceived is called here.
     */
    public void resultReceived(String responseBody) {
        JSONObject jsonObject = null;

        if (responseBody != null) {
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(responseBody);
                    if (usingRestResultReceiver) {
                        restResultReceiver.preResultReceived(jsonArray);
                    } else {
                        resultReceiver.preResultReceived(jsonArray);
                    }
                    // Returning here stops the object dispatch at the end from running a second
                    // time.
                    return;
                } catch (JSONException e1) {
                    //  The response is neither an array nor an object, so pass the raw string on
                    if (usingRestResultReceiver) {
                        restResultReceiver.preResultReceived(responseBody);
                    } else {
                        resultReceiver.preResultReceived(responseBody);
                    }
                    return;
                }


            }
        }

        if (usingRestResultReceiver) {
            restResultReceiver.preResultReceived(jsonObject);
        } else {
            resultReceiver.preResultReceived(jsonObject);
        }

    }
}
