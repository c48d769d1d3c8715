/*
 * Fetches a Google OAuth access token for one account in the background and stores it in
 * GomAccountManager.oauthToken, overwriting any earlier value even with null. The optional
 * follow-up runs on the same background thread, and only when a token was returned; nothing
 * further happens on the main thread. The task starts only when execute() is called.
 */
package com.ixsario.gomdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import java.io.IOException;

public class GomGoogleOauthTask extends AsyncTask {

    String mEmail; // Holds the account name
    Activity mActivity;
    String mScope; // Holds the scope that we will be asking for
    Runnable successRunnable;

    public GomGoogleOauthTask(Activity activity, String name, String scope) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = name;
    }

    public GomGoogleOauthTask(Activity activity, String name, String scope,
                              Runnable then) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = name;
        this.successRunnable = then;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            String token = fetchToken();
            GomAccountManager.oauthToken = token;
            // Logs only whether a token arrived, not the token itself.
            Log.i("GOM5", "Oauth token received: " + (token != null));
            if (successRunnable != null) {
                if (token != null) {
                    successRunnable.run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

    }

    /**
     * Returns null when any of the caught errors occurs: a recoverable error starts Google's
     * recovery screen under GET_GOOGLE_OAUTH_TOKEN, and a network error shows a toast only when
     * its message is exactly NetworkError.
     */
    protected String fetchToken() throws IOException {
        try {
            return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // the user has to act before a token can be issued,
            // so let the activity show the recovery UI.
            userRecoverableException.printStackTrace();
            Intent intent = userRecoverableException.getIntent();
            mActivity.startActivityForResult(intent, FinalVariables.ACT_INTENT_CODE.GET_GOOGLE_OAUTH_TOKEN);

        } catch (GoogleAuthException authEx) {
            // This is likely unrecoverable.
            authEx.printStackTrace();
        } catch (IOException ioEx) {
            if ("NetworkError".equals(ioEx.getMessage())) {
                GomUtils.showToast(mActivity, R.string.error_contacting_server);
                ioEx.printStackTrace();
            }
        }
        return null;
    }
}
