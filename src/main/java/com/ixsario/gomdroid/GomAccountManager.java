/*
 * Holds the signed-in user's account, subscription and VPN proxy details as static fields, mirrors
 * them in private shared preferences, and refreshes them from the app server. Most server calls
 * need a service token, which is obtained by trading the stored email's Google OAuth token at
 * /users/oauth. When the token, plan or email is missing, the public entry points first fetch it
 * and then call themselves again with the same callback. Responses from /users and
 * /users/subscriptions go through setUserPlan, which updates status, plan and expiry and notifies
 * registered listeners. loadSharedPrefs is the start-up step that fills the fields from storage
 * before the other calls read them.
 */
package com.ixsario.gomdroid;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GomAccountManager {
    /**
     * Uses the application context, so the same preferences file is reached whatever context the
     * caller passes.
     */
    private static SharedPreferences getSharedPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(
                "GOM_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Called after status, email or plan change; listeners run synchronously on the caller's
     * thread, in registration order.
     */
    private static void triggerAccountChanges() {
        for (UserAccountChangedListener listener: accountListeners) {
            if (listener != null) {
                listener.onAccountDetailsChanged();
            } else {
                accountListeners.remove(null);
            }
        }
    }

    /**
     * Scope string passed to GoogleAuthUtil; the "oauth2:" prefix asks for an access token for the
     * listed scopes.
     */
    private static final String GOOGLE_OAUTH_SCOPE = "oauth2:email profile";
    // variables pertaining to user account
    public static String email;
    /**
     * Set by setServiceToken and loadSharedPrefs; while it is null, every server call first goes
     * through getServiceToken.
     */
    public static String serviceToken;
    public static String oauthToken;
    public static String plan;
    /**
     * An expiry at epoch 0 marks a plan with no real expiry date, and isUserSubscriptionActive
     * treats it as expired.
     */
    public static Calendar planExpiry;
    public static String status;

    // variables pertaining to OpenVPN proxy
    public static String proxyHost;
    public static String proxyPassword;
    public static String proxyPort;
    public static String proxySecret;
    public static String proxyUsername;
    public static String proxyCa;
    public static String proxyClientCert;
    public static String proxyClientKey;

    /**
     * getClient picks between the two clients depending on whether the calling thread has a
     * Looper.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient();
    private static AsyncHttpClient syncClient = new SyncHttpClient();

    public String uri;

    /**
     * Writes synchronously with commit before updating the field, so the stored and cached token
     * match once this returns.
     */
    public static void setServiceToken(Context ctx, String serviceToken) {
        getSharedPrefs(ctx)
                .edit()
                .putString("service_token", serviceToken)
                .commit();
        GomAccountManager.serviceToken = serviceToken;
    }

    /**
     * Stored only; the value is read back through getSkipRating, which defaults to false.
     */
    public static void setSkipRating(Context ctx, Boolean skipRating) {
        getSharedPrefs(ctx)
                .edit()
                .putBoolean("skip_rating", skipRating)
                .commit();
    }

    public static Boolean getSkipRating(Context ctx) {
        return getSharedPrefs(ctx).getBoolean("skip_rating", false);
    }

    /**
     * Takes an Activity only to reach preferences; the field is assigned before listeners run, so
     * setUserPlan's branches see the new status.
     */
    public static void setStatus(Activity act, String status) {
        getSharedPrefs(act)
                .edit()
                .putString("user_status", status)
                .commit();
        GomAccountManager.status = status;
        triggerAccountChanges();
    }

    /**
     * Persists and caches the email, then notifies listeners; getServiceToken reads this field to
     * decide between account selection and the OAuth exchange.
     */
    public static void setEmail(Activity act, String email) {
        getSharedPrefs(act)
                .edit()
                .putString("email", email)
                .commit();

        GomAccountManager.email = email;
        new GomGoogleOauthTask(act, email,
                GOOGLE_OAUTH_SCOPE);
        triggerAccountChanges();
    }

    /**
     * Stores the OpenVPN credentials returned by /users/proxies; apply writes to disk in the
     * background while the fields are updated at once, so isProxyAvailable sees the new values
     * immediately.
     */
    public static void setProxy(Activity act, String host, String port,
                                String username, String password, String secret,
                                String ca, String clientCert, String clientKey) {

        // The CA, client certificate and key are kept already wrapped, so both preferences and
        // fields hold the inline form.
        String serverCert = wrapInlineCertKey(ca);
        String cert = wrapInlineCertKey(clientCert);
        String key = wrapInlineCertKey(clientKey);

        SharedPreferences.Editor editor = getSharedPrefs(act).edit();
        editor.putString("proxy_host", host);
        editor.putString("proxy_port", port);
        editor.putString("proxy_username", username);
        editor.putString("proxy_password", password);
        editor.putString("proxy_secret", secret);
        editor.putString("proxy_ca", serverCert);
        editor.putString("proxy_cert", cert);
        editor.putString("proxy_key", key);
        editor.apply();

        proxyHost = host;
        proxyPort = port;
        proxyUsername = username;
        proxyPassword = password;
        proxySecret = secret;
        proxyCa = serverCert;
        proxyClientCert = cert;
        proxyClientKey = key;
    }

    /**
     * Trims surrounding whitespace, then adds the [[INLINE]] marker in front and one trailing
     * newline; for example "  ABC \n" becomes "[[INLINE]]ABC\n".
     */
    private static String wrapInlineCertKey(String certOrKey) {
        return "[[INLINE]]" + certOrKey.trim() + "\n";
    }

    private static void setPlan(Context ct, String plan, Calendar planExpiry) {
        // Upper-cases only the first letter: "basic" becomes "Basic", while "N.A." stays
        // unchanged.
        GomAccountManager.plan = Character.toUpperCase(plan.charAt(0)) + plan.substring(1);
        GomAccountManager.planExpiry = planExpiry;
        getSharedPrefs(ct).edit().putString("plan", GomAccountManager.plan).commit();
        // Expiry is stored in milliseconds, the form loadSharedPrefs reads back.
        getSharedPrefs(ct).edit().putLong("plan_expiry", planExpiry.getTimeInMillis()).commit();
        triggerAccountChanges();
    }

    /**
     * Shared by all callers; a listener stays registered until removeAccountListener is called
     * with the same instance.
     */
    private static ArrayList<UserAccountChangedListener> accountListeners =
            new ArrayList<UserAccountChangedListener>();

    public static void addAccountListener(UserAccountChangedListener listener) {
        accountListeners.add(listener);
    }

    public static void removeAccountListener(UserAccountChangedListener listener) {
        accountListeners.remove(listener);
    }

    /**
     * Sends a Google Play purchase token to /users/subscriptions and, on success, updates the plan
     * and runs successRunnable. Without a service token it fetches one and then continues through
     * syncUserPurchase, which posts the same request without the invalid-purchase-token handling
     * below.
     */
    public static void redeemAndResyncUserPurchase(final Activity activity, final String purchaseToken,
                                            final Runnable successRunnable) {
        if (serviceToken == null) {
            getServiceToken(activity, new Runnable() {
                @Override
                public void run() {
                    syncUserPurchase(activity, purchaseToken, successRunnable);
                }
            });
            return;
        }

        String endpoint = "/users/subscriptions";
        String uri = FinalVariables.SERVER_ADDRESS + endpoint;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("service_token", serviceToken);
            jsonParams.put("google_purchase_token", purchaseToken);

            StringEntity entity = new StringEntity(jsonParams.toString());

            getClient().post(activity, uri, entity, "application/json", new GomJsonHttpResponseHandler(activity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // parse the response
                    if (activity != null) {
                        // The plan fields are updated before the callback runs, so successRunnable
                        // already sees the new status, plan and expiry.
                        setUserPlan(activity, response);
                        successRunnable.run();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (activity != null) {
                        if (errorResponse == null) {
                            // A failure without a JSON body ends here with no toast, because this
                            // override replaces the base handler's.
                            return;
                        }

                        try {
                            String err_details = errorResponse.getString("error_message");

                            if (err_details != null) {
                                // invalid purchase token
                                if (err_details.equals(activity.getString(R.string.error_invalid_purchase_token))) {
                                    resyncUserPurchase(activity, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            // JSON or encoding errors while building the body are only logged; no request is sent
            // and no callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Stores payment_plan.status through setStatus first, so the status field tested below is the
     * new one. Pending and suspended keep their plan name with an expiry at epoch 0, any other
     * status gets plan N.A., and a missing key also falls back to N.A. with epoch 0.
     */
    private static void setUserPlan(Activity activity, JSONObject response) {
        // only active or cancelled subs carry a real expiry date
        try {
            JSONObject paymentPlan = response.getJSONObject("payment_plan");
            setStatus(activity, paymentPlan.getString("status"));

            String plan = paymentPlan.getString("plan");
            if (status.equals("active") || status.equals("cancelled")) {
                Calendar planExpiry = timeStampToCalendar(response.getJSONObject("payment_credit")
                        .getLong("credit_expiry_epoch"));

                setPlan(activity, plan, planExpiry);
            }
            else if (status.equals("pending")) {
                // Epoch 0 is already past, so a pending user counts as active only through the
                // status check in isUserSubscriptionActive.
                setPlan(activity, plan, timeStampToCalendar(0));
            }
            else if (status.equals("suspended")) {
                // A suspended plan keeps its name, but with epoch 0 it never passes the expiry
                // check.
                setPlan(activity, plan, timeStampToCalendar(0));
            }
            else {
                setPlan(activity, "N.A.", timeStampToCalendar(0));
            }
        } catch (JSONException e) {
            setPlan(activity, "N.A.", timeStampToCalendar(0));
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to re-check the subscription using only the service token, then applies the
     * returned plan and runs then if given.
     */
    private static void resyncUserPurchase(final Activity act, final Runnable then) {
        String endpoint = "/users/subscriptions/sync";
        String uri = FinalVariables.SERVER_ADDRESS + endpoint;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("service_token", serviceToken);

            StringEntity entity = new StringEntity(jsonParams.toString());

            getClient().post(act, uri, entity, "application/json", new GomJsonHttpResponseHandler(act) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    setUserPlan(act, response);
                    if (then != null) {
                        then.run();
                    }
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the purchase token along with the service token; with a null purchase token the key is
     * left out, since JSONObject.put removes a key whose value is null.
     */
    public static void syncUserPurchase(final Activity activity, String purchaseToken,
                                        final Runnable successRunnable) {
        if (serviceToken == null) {
            getServiceToken(activity, new Runnable() {
                @Override
                public void run() {
                    syncUserPurchase(activity, purchaseToken, successRunnable);
                }
            });
            return;
        }

        String endpoint = "/users/subscriptions";
        String uri = FinalVariables.SERVER_ADDRESS + endpoint;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("service_token", serviceToken);
            jsonParams.put("google_purchase_token", purchaseToken);

            StringEntity entity = new StringEntity(jsonParams.toString());

            // Failures fall through to the base handler, which shows a toast.
            getClient().post(activity, uri, entity, "application/json", new GomJsonHttpResponseHandler(activity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // parse the response
                    setUserPlan(activity, response);
                    if (successRunnable != null) {
                        successRunnable.run();
                    }
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads then writes the count; the first call stores 1 because the missing key reads as 0.
     */
    public static void increaseVpnConnectCount(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("vpn_activation_count", getVpnConnectCount(context) + 1);
        editor.commit();
    }

    public static int getVpnConnectCount(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context.getApplicationContext());
        return sharedPref.getInt("vpn_activation_count", 0);
    }

    /**
     * Convert epoch seconds (from the server) to datetime object
     * @param timestamp: epoch seconds
     * @return datetime object
     */
    private static Calendar timeStampToCalendar(long timestamp) {
        // epoch seconds need to be multiplied by 1000 first
        Date date = new Date(timestamp * 1000);

        // Uses the default time zone; for example a timestamp of 60 becomes a Date 60000 ms after
        // the epoch.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Registered through addAccountListener and called whenever status, email or plan changes.
     */
    public static interface UserAccountChangedListener {
        public void onAccountDetailsChanged();
    }


    /**
     * Fetches /users with the service token as a query parameter, stores the returned email and
     * plan, then runs successRunnable if given. Without a token it obtains one first and calls
     * itself again.
     */
    public static void getUserAccountDetails(
            final Activity act, final Runnable successRunnable) {

        if (serviceToken == null) {
            getServiceToken(act, new Runnable() {
                @Override
                public void run() {
                    getUserAccountDetails(act, successRunnable);
                }
            });
        } else {
            String endpoint = "/users";
            String uri = FinalVariables.SERVER_ADDRESS + endpoint;

            RequestParams params = new RequestParams();
            params.put("service_token", serviceToken);

            getClient().get(uri, params,
                    new GomJsonHttpResponseHandler(act) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                Log.d("GOM5", "User account details: " + response.toString());
                                JSONObject accountInfo = response.getJSONObject("account_info");
                                // setEmail notifies listeners, and setUserPlan notifies them again
                                // once the plan is set.
                                setEmail(act, accountInfo.getString("email"));

                                setUserPlan(act, response);

                                if (successRunnable != null) {
                                    successRunnable.run();
                                }
                            } catch (JSONException e) {
                                // A missing key skips successRunnable and leaves the fields as far
                                // as they were set.
                                Log.e("GOM5", "Bad response from server, " +
                                        "missing key in json object: " + response.toString());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (errorResponse == null) {
                                super.onFailure(statusCode, headers, throwable, (JSONObject)null);
                            } else {
                                try {
                                    // Only the invalid-token message triggers a new token and a
                                    // retry; any other server message is ignored without a toast,
                                    // while a body lacking error_message falls back to the base
                                    // handler.
                                    if (errorResponse.getString("error_message").equals(ERR_INVALID_SERVICE_TOKEN)) {
                                        getServiceToken(act, new Runnable() {
                                            @Override
                                            public void run() {
                                                getUserAccountDetails(act, successRunnable);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                }
                            }
                        }
                    }
            );
        }
    }

    private static final String ERR_INVALID_SERVICE_TOKEN = "Invalid service_token provided";

    /**
     * Pending counts as active regardless of plan; otherwise the plan must be a non-empty string
     * with an expiry not earlier than now.
     */
    public static boolean isUserSubscriptionActive() {
        // a "pending" user is treated as active
        if (status != null) {
            if (status.equals("pending")) {
                return true;
            }
        }

        if (plan == null || planExpiry == null) {
            Log.e("GOM5", "checking user subscription: plan and/or planExpiry is null");
            return false;
        }

        if (plan.length() == 0) {
            return false;
        }

        // Example: a suspended plan has expiry epoch 0, which compares below the current time, so
        // this returns false.
        if (planExpiry.compareTo(Calendar.getInstance()) < 0) {
            return false;
        }

        return true;
    }

    /**
     * Fetches OpenVPN credentials step by step: load account details if no plan is known, stop if
     * the subscription is inactive, fetch a service token if it is missing, then call
     * /users/proxies. After each missing piece is fetched, the method is called again with the
     * same successRunnable.
     */
    public static void getNewProxy(final Activity act, final Runnable successRunnable) {
        if (plan == null) {
            getUserAccountDetails(act, new Runnable() {
                @Override
                public void run() {
                    getNewProxy(act, successRunnable);
                }
            });
        } else {

            // make sure we have all the credentials to get a proxy first!
            if (!isUserSubscriptionActive()) {
                // Returns without running successRunnable, so on this path the caller gets no
                // signal beyond the log.
                Log.i("GOM5", "Attempting to get new proxy but no active plan now");
                return;
            }

            if (serviceToken == null) {
                getServiceToken(act, new Runnable() {
                    @Override
                    public void run() {
                        getNewProxy(act, successRunnable);
                    }
                });
                return;
            }

            String endpoint = "/users/proxies";
            String uri = FinalVariables.SERVER_ADDRESS + endpoint;

            RequestParams params = new RequestParams();
            params.put("service_token", serviceToken);
            params.put("type", "openvpn");

            getClient().get(uri, params, new GomJsonHttpResponseHandler(act) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // returns host, port, username, password, shared_key, openvpn_ca, openvpn_crt, openvpn_key
                    try {
                        JSONObject proxy = response.getJSONObject("proxy");


                        String host = proxy.getString("host");
                        String ca = proxy.getString("openvpn_ca");
                        String clientCert = proxy.getString("openvpn_crt");
                        String clientKey = proxy.getString("openvpn_key");
                        String port = proxy.getString("port");
                        String username = proxy.getString("username");
                        String password = proxy.getString("password");
                        String secret = proxy.getString("shared_key");

                        // Any missing key throws before this call, so a partial proxy is never
                        // stored.
                        setProxy(act, host, port, username, password, secret, ca, clientCert, clientKey);

                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * With no email it only launches account selection and does not run successRunnable. With an
     * email it runs the OAuth task, whose callback executes on the task's background thread, so
     * getClient picks the synchronous client there. On that path successRunnable must be non-null,
     * since it is run without a check.
     */
    public static void getServiceToken(final Activity activity, final Runnable successRunnable) {
        if (email == null) {
            // need an email, so let user select email first
            selectAccount(activity);
        } else {
            // we have the email, let's get the google oauth token!!
            GomGoogleOauthTask oauthTask = new GomGoogleOauthTask(activity, email,
                    GOOGLE_OAUTH_SCOPE, new Runnable() {
                @Override
                public void run() {
                    // now we send them to the server to exchange for service token
                    String endpoint = "/users/oauth";
                    String uri = FinalVariables.SERVER_ADDRESS + endpoint;

                    JSONObject jsonParams = new JSONObject();
                    try {
                        jsonParams.put("email", email);
                        jsonParams.put("oauth_token", oauthToken);

                        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        // ANDROID_ID is sent as device_id together with the platform name.
                        jsonParams.put("device_id", deviceId);
                        jsonParams.put("device_platform", "android");

                        StringEntity entity = new StringEntity(jsonParams.toString());

                        Log.d("GOM5", "Sending service token request");
                        getClient().post(activity, uri, entity,
                                "application/json", new GomJsonHttpResponseHandler(activity) {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    Log.d("GOM5", "Success with token");
                                    // Stores the token through the application context, then runs
                                    // successRunnable on the same background thread.
                                    setServiceToken(activity.getApplicationContext(),
                                            response.getString("service_token"));
                                    successRunnable.run();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            oauthTask.execute();
        }
    }

    /**
     * Opens the chooser only when no email is known and an activity is available; the chosen
     * account returns to that activity's onActivityResult under GET_EMAIL. The chooser lists only
     * Google accounts and always prompts, even when there is a single account.
     */
    public static void selectAccount(Activity activity) {
        if (email == null && activity != null) {
            Log.d("GOM5", "selecting account");
            Log.d("GOM5", "launching intent");
            Intent intent = AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, true,
                    null, null, null, null);
            intent.putExtra("extra", "extra");
            activity.startActivityForResult(intent, FinalVariables.ACT_INTENT_CODE.GET_EMAIL);
        }
    }

    /**
     * Overwrites stored account and proxy keys with placeholder values and an expiry of 0; the
     * static fields keep their values until loadSharedPrefs reads storage again.
     */
    public static void spoilSharedPref(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("email", "test.user@mail.example");
        editor.putString("service_token", "WTF");
        editor.putString("plan", "WTF");
        editor.putLong("plan_expiry", 0);
        editor.putString("proxy_host", "WTF");
        editor.putString("proxy_ca", "WTF");
        editor.putString("proxy_port", "WTF");
        editor.putString("proxy_username", "WTF");
        editor.putString("proxy_password", "WTF");
        editor.putString("plan", "WTF");
        editor.apply();
    }

    /**
     * Fills each cached field from preferences, using null for absent keys. When an email is
     * stored it also starts a server refresh, for which context must be an Activity because it is
     * cast.
     */
    public static void loadSharedPrefs(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context.getApplicationContext());
        // get the email first
        email = sharedPref.getString("email", null);
        serviceToken = sharedPref.getString("service_token", null);
        plan = sharedPref.getString("plan", null);
        status = sharedPref.getString("user_status", null);
        proxyHost = sharedPref.getString("proxy_host", null);
        proxyCa = sharedPref.getString("proxy_ca", null);
        proxyClientCert = sharedPref.getString("proxy_cert", null);
        proxyClientKey = sharedPref.getString("proxy_key", null);
        proxyPort = sharedPref.getString("proxy_port", null);
        proxyUsername = sharedPref.getString("proxy_username", null);
        proxyPassword = sharedPref.getString("proxy_password", null);
        proxySecret = sharedPref.getString("proxy_secret", null);


        // refresh the account details
        if (email != null) {
            getUserAccountDetails((Activity)context, null);
        }

        // -1 marks a missing expiry, in which case planExpiry stays as it was; a stored value is
        // in milliseconds, as written by setPlan.
        if (sharedPref.getLong("plan_expiry", -1) != -1) {
            planExpiry = Calendar.getInstance();
            planExpiry.setTimeInMillis(sharedPref.getLong("plan_expiry", -1));

        }
    }


    private static AsyncHttpClient getClient() {
        // Threads without a Looper, such as the OAuth task's background thread that sends the
        // service-token request, get the synchronous client, which runs the request and its
        // callbacks on the calling thread.
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }

    /**
     * Base handler for all requests here: it holds the activity used for toasts and turns failures
     * into messages; a null activity suppresses all toasts.
     */
    private static abstract class GomJsonHttpResponseHandler extends JsonHttpResponseHandler {
        private Activity mAct;

        GomJsonHttpResponseHandler(Activity act) {
            this.mAct = act;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (mAct != null) {
                GomUtils.showToast(mAct, mAct.getString(R.string.error_server_interal) + " " + responseString);
            }
            throwable.printStackTrace();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (mAct != null && errorResponse != null) {
                String err_details = "";
                // If error_message is missing, the raw JSON is shown first, and a second toast
                // with empty details follows.
                try {
                    err_details = errorResponse.getString("error_message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    GomUtils.showToast(mAct, mAct.getString(R.string.error_server_interal) + ":"
                            + errorResponse.toString());

                }
                GomUtils.showToast(mAct, mAct.getString(R.string.error_server_interal) + " " + err_details);
            }
            else if (mAct != null) {
                // Without a JSON body, only a throwable that has a message produces a toast;
                // otherwise the failure is silent.
                if (throwable != null) {
                    if (throwable.getMessage() != null) {
                        Log.d("GOM5", "Failed: " + throwable.getMessage());
                        GomUtils.showToast(mAct, "Failed: " + throwable.getMessage());
                    }
                }
            }
        }
    }

    public static boolean isProxyAvailable() {
        // Checks only host, port, password, secret and username; the CA, certificate and key
        // fields are not part of the test.
        return proxyHost != null && proxyPort != null && proxyPassword != null &&
                proxySecret != null && proxyUsername != null;
    }
}
