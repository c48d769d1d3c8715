/*
 * Holds the app's shared constants: the server base address, the preferences and log names, the
 * subscription product id and price text, request codes, billing response numbers, timeouts and
 * the keys for stored values. The server address is the only value computed at run time, from a
 * system property lookup; everything else is a literal.
 */
package com.ixsario.gomdroid.utils.rest;

public class FinalVariables {

    /**
     * The system property "gom.server.address" points the app at another account server.
     */
    public static final String SERVER_ADDRESS = System.getProperty("gom.server.address",
            "https://api.service-host.example/api/v5");
    public static final String PREFS_NAME = "GOM_PREFS";
    public static final String LOG_TAG = "GOM5";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String MASTER_KEY = "YOUR_MASTER_KEY";
    public static final String MONTHLY_SUBSCRIPTION_PRODUCT_ID = "com.ixsario.gomdroid.monthly";
    public static final CharSequence MONTHLY_SUBSCRIPTION_PRICE = "$1.99";

    /**
     * Request codes grouped in one place, with the distinct values 3, 99 and 999, so a returned
     * result can be matched to the request that started it.
     */
    public static class ACT_INTENT_CODE
    {
        public static final int SUBSCRIBE_MONTHLY = 3;
        public static final int GET_EMAIL = 99;
        public static final int GET_GOOGLE_OAUTH_TOKEN = 999;
    }

    /**
     * Has the same value, 3, as ACT_INTENT_CODE.SUBSCRIBE_MONTHLY, so either name identifies the
     * same request.
     */
    public static final int SUBSCRIBE_MONTHLY_INTENT_CODE = 3;

    /**
     * Billing response codes are numbered 0 through 8 in order, and 0 means success.
     */
    public static int BILLING_RESPONSE_RESULT_OK = 0;
    public static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final long planExpiryUpdateInterval = 1000;

    public static final int HTTP_REQUEST_TIMEOUT_IN_SECS = 10;
    public static final long VPN_TIMEOUT = 30000;
    public static final int LOGIN_TIMEOUT = 8000;

    public static int numActivationBeforeRating = 2;

    /**
     * Key strings for stored values, kept in one place so that code writing a value and code
     * reading it use the same spelling.
     */
    public static class SHARED_PREFS_KEYS {
        public static final String PLAN = "plan";
        public static final String PLAN_EXPIRY = "plan_expiry";
        public static final String SKIP_RATING = "skip_rating";
        public static final String VPN_ACTIVATION_COUNT = "vpn_activation_count";
        /**
         * The proxy keys cover the login details, host, port and secret, along with the CA, key
         * and certificate material.
         */
        public static final String PROXY_USERNAME = "proxy_username";
        public static final String PROXY_PASSWORD = "proxy_password";
        public static final String PROXY_HOST = "proxy_host";
        public static final String PROXY_SECRET = "proxy_secret";
        public static final String PROXY_PORT = "proxy_port";
        public static final String PROXY_CA = "proxy_ca";
        public static final String PROXY_KEY = "proxy_key";
        public static final String PROXY_CERT = "proxy_cert";
        public static final String USER_STATUS = "user_status";
        public static final String EMAIL = "email";
        public static final String SERVICE_TOKEN = "service_token";
    }
}
