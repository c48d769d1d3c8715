/*
 * Hosts a two-page swipe view with a connect page and a settings page, and keeps the pager and the
 * two tab buttons in step. Swiping, tapping a button, or calling switchToConnectView or
 * switchToSettingView all end with the chosen page's button at full opacity and the other dimmed.
 * On creation it also binds the Play in-app billing service, loads stored account preferences and
 * tints the status bar on newer releases. Results of launched intents arrive in onActivityResult.
 * A chosen account email starts a login guarded by a timed progress dialog, and a finished
 * subscription purchase is either synced through GomAccountManager or reported with a toast.
 */
package com.ixsario.gomdroid.activities;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.android.vending.billing.IInAppBillingService;
import com.ixsario.gomdroid.GomAccountManager;
import com.ixsario.gomdroid.GomUtils;
import com.ixsario.gomdroid.R;
import com.ixsario.gomdroid.fragments.GomConnectFragment;
import com.ixsario.gomdroid.fragments.GomSettingFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ixsario.gomdroid.utils.rest.FinalVariables.*;

public class GomMainActivity extends FragmentActivity {
    /**
     * Assigned when the billing connection is established and cleared on disconnect, so it is null
     * until onServiceConnected has run. It is public, so other classes holding the activity can
     * reach it.
     */
    public IInAppBillingService billingService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Static, so it is shared by every instance and readable without an activity reference through
     * isActivityNotPaused. It is true from onResume until onPause.
     */
    private static boolean activityNotPaused = true;
    GomFragmentPagerAdapter mPageAdapter;
    private ViewPager mViewPager;
    private Handler mHandler = new Handler();

    public static boolean isActivityNotPaused() {
        return activityNotPaused;
    }

    @SuppressWarnings("UnusedDeclaration")
    public GomFragmentPagerAdapter getPageAdapter() {
        return mPageAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityNotPaused = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityNotPaused = false;
    }

    /**
     * Neither calls the superclass nor writes to the bundle, so no fragment or view state is
     * stored for re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gom_activity_main);
        // Created on the main thread here, so runnables posted to it later, as in onEmailChosen,
        // run on the UI thread.
        mHandler = new Handler();

        mPageAdapter = new GomFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the button highlight in step when the user swipes. getCount limits the
                // pager to positions 0 and 1, so no other case arises.
                switch (position) {
                    case 0:
                        switchToConnectView();
                        break;
                    case 1:
                        switchToSettingView();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts on the connect page with the settings button dimmed.
        switchToConnectView();

        // The explicit package restricts the bind to the Play Store billing service.
        // BIND_AUTO_CREATE starts that service if needed, and billingService stays null until the
        // connection callback fires.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

        GomAccountManager.loadSharedPrefs(this);

        // API 19 and above get a tinted status bar. Below 14 only a warning toast is shown, and
        // versions 14 to 18 get neither.
        if (Build.VERSION.SDK_INT >= 19) {
            Log.d("GOM5", "Android version >= KITKAT detected, changing status bar color.");
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(getResources().getColor(R.color.status_bar_orange));
        } else if (Build.VERSION.SDK_INT < 14) {
            GomUtils.showToast(this, getString(R.string.error_version_earlier_than_ics));
        }

        findViewById(R.id.ibConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToConnectView();
            }
        });

        findViewById(R.id.ibSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToSettingView();
            }
        });

        // Matches the initial connect page, which leaves the settings button half transparent.
        setButtonAlpha((ImageButton) findViewById(R.id.ibSetting), .5f);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Stores the chosen email, then starts two paths at once. A background timer dismisses the
     * progress dialog after LOGIN_TIMEOUT. The runnable handed to getUserAccountDetails, when run,
     * interrupts that timer, returns to the connect page and toggles the VPN connection.
     */
    private void onEmailChosen(final String email) {
        GomAccountManager.setEmail(this, email);

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Logging you in ...", true);

        // Whether the sleep ends by timeout or by interrupt, the finally block dismisses the
        // dialog on the UI thread. An interrupt skips the timeout log.
        final Thread progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sleep for 8 seconds
                    Thread.sleep(LOGIN_TIMEOUT);
                    Log.e("GOM5", "Timeout logging in");
                } catch (InterruptedException e) {
                    // nothing to be done here
                } finally {
                    GomMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing can throw IllegalArgumentException once the dialog's
                            // window is no longer attached, for example after the activity has
                            // gone. That case is ignored.
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                //do nothing
                            }
                        }
                    });
                }
            }
        });
        progressThread.start();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    // getItem returns the adapter's cached fragment, so this reaches the same
                    // connect fragment instance the pager holds instead of creating a new one.
                    final Fragment frag = mPageAdapter.getItem(0);
                    if (frag instanceof GomConnectFragment) {
                        // Posting through mHandler moves the view switch and the VPN toggle onto
                        // the main thread, whichever thread runs this runnable.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressThread != null) {
                                    // Interrupting ends the sleep early, so the dialog closes
                                    // right away instead of waiting out the full timeout.
                                    progressThread.interrupt();
                                }
                                GomMainActivity.this.switchToConnectView();
                                ((GomConnectFragment) frag).toggleGomVpnConnection();
                            }
                        });
                    }
                }
            }
        };

        GomAccountManager.getUserAccountDetails(this, runnable);
        Log.i("GOM5", "Email chosen: " + email);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These request codes must match the ones passed to startActivityForResult. GET_EMAIL
        // returns an account name, GET_GOOGLE_OAUTH_TOKEN retries after a user-recoverable error,
        // and SUBSCRIBE_MONTHLY is the subscription purchase flow.
        if (requestCode == ACT_INTENT_CODE.GET_EMAIL) {
            if (resultCode == RESULT_OK) {
                // The account picker returns the selected name under KEY_ACCOUNT_NAME. A cancelled
                // pick leaves resultCode other than OK, and nothing happens.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                onEmailChosen(accountName);
            }
        } else if (requestCode == ACT_INTENT_CODE.GET_GOOGLE_OAUTH_TOKEN) {
            if (resultCode == RESULT_OK) {
                Log.i("GOM5", "Getting User recoverable exception, retrying with account: " + GomAccountManager.email);
                // Retries the details request with the stored email once the user has resolved the
                // error. Unlike onEmailChosen, no progress dialog or view switch is involved here.
                GomAccountManager.getUserAccountDetails(this, new Runnable() {
                    @Override
                    public void run() {
                        if (mPageAdapter != null) {
                            final Fragment frag = mPageAdapter.getItem(0);
                            if (frag instanceof GomConnectFragment) {
                                ((GomConnectFragment) frag).toggleGomVpnConnection();
                            }
                        }
                    }
                });
            }
        } else if (requestCode == ACT_INTENT_CODE.SUBSCRIBE_MONTHLY) {
            // A missing RESPONSE_CODE extra reads as 0.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            Log.d("GOM5", "Returned from monthly subscription purchase intent: " + responseCode + ":" + purchaseData);

            // Only a successful result that carries purchase data is synced, using the
            // purchaseToken field of its JSON. If that field is absent, a JSONException is thrown
            // and only logged, and the view is not switched.
            if (responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
                try {
                    JSONObject purchaseObj = new JSONObject(purchaseData);
                    String purchaseToken = purchaseObj.getString("purchaseToken");

                    GomAccountManager.syncUserPurchase(this, purchaseToken, new Runnable() {
                        @Override
                        public void run() {
                            GomMainActivity.this.switchToConnectView();
                        }
                    });
                } catch (JSONException e) {
                    Log.d("GOM5", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else if (responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                GomUtils.showToast(this, R.string.error_billing_unavailable);
            } else if (responseCode == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE) {
                GomUtils.showToast(this, R.string.error_service_unavailable);
            } else if (responseCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR) {
                GomUtils.showToast(this, R.string.error_billing_unavailable);
            } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                GomUtils.showToast(this, R.string.error_billing_user_canceled);
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                // Re-syncs only when the local account disagrees with the store. For example, the
                // store reports the monthly item owned while the account shows no active
                // subscription or is still on the Trial plan. An account already active on another
                // plan gets no toast.
                if (!GomAccountManager.isUserSubscriptionActive() || GomAccountManager.plan.equals("Trial")) {
                    GomUtils.showToast(this, R.string.error_billing_item_owned);
                    resync_account();
                }
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
                GomUtils.showToast(this, R.string.error_billing_item_not_owned);
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
                GomUtils.showToast(this, R.string.error_billing_item_unavailable);
            } else if (responseCode == BILLING_RESPONSE_RESULT_ERROR) {
                GomUtils.showToast(this, R.string.error_billing_result_error);
            }
        }
    }

    /**
     * Queries owned subscriptions through billing API version 3 with type subs. The null
     * continuation token means only the first page of results is read, and each owned monthly
     * purchase found is redeemed.
     */
    private void resync_account() {
        try {
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "subs", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The SKU list and the purchase data list are parallel, so index i in both
                // describes the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String ownedPurchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    // Only the monthly SKU is redeemed and other owned subscriptions are skipped.
                    // For example, SKUs [monthly, other] lead to exactly one redeem call.
                    if (sku.equals("com.ixsario.gomdroid.monthly") && ownedPurchaseData != null) {
                        String purchaseToken = new JSONObject(ownedPurchaseData).getString("purchaseToken");
                        GomAccountManager.redeemAndResyncUserPurchase(this, purchaseToken, new Runnable() {
                            @Override
                            public void run() {
                                // The confirmation toast appears only if the redeem left the
                                // subscription active.
                                if (GomAccountManager.isUserSubscriptionActive()) {
                                    GomUtils.showToast(GomMainActivity.this, R.string.account_resynced);
                                }
                            }
                        });
                    }
                }
            }
        } catch (RemoteException | JSONException e) {
            // A remote billing failure and unparsable purchase data both end in the same general
            // billing toast.
            GomUtils.showToast(this, R.string.error_billing_general);
            e.printStackTrace();
        }
    }

    /**
     * The current-item check skips the page change when this is reached from onPageSelected, so
     * that path only updates the button alphas.
     */
    public void switchToConnectView() {
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
        }
        setButtonAlpha((ImageButton) findViewById(R.id.ibConnect), 1f);
        setButtonAlpha((ImageButton) findViewById(R.id.ibSetting), .5f);
    }

    public void switchToSettingView() {
        if (mViewPager.getCurrentItem() != 1) {
            mViewPager.setCurrentItem(1, true);
        }
        setButtonAlpha((ImageButton) findViewById(R.id.ibConnect), .5f);
        setButtonAlpha((ImageButton) findViewById(R.id.ibSetting), 1f);
    }

    /**
     * An animation from alpha to the same alpha with fill-after holds the button at that opacity
     * once it ends. For example, .5f leaves it half transparent until the next call.
     */
    private void setButtonAlpha(ImageButton btn, float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setFillAfter(true);
        btn.startAnimation(alphaAnimation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings action without doing anything. Other items go to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unbinds only while a connection is live. billingService is null both before
        // onServiceConnected and after a disconnect.
        if (billingService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    /**
     * Static classes
     */

    public static class GomFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Each fragment is created on first request and then reused, so repeated getItem calls for
         * one position return the same instance.
         */
        Fragment frag0;
        Fragment frag1;

        public GomFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    if (frag0 == null) {
                        frag0 = GomConnectFragment.newInstance();
                    }
                    fragment = frag0;
                    break;
                case 1:
                    if (frag1 == null) {
                        frag1 = GomSettingFragment.newInstance();
                    }
                    fragment = frag1;
                    break;
                default:
                    // Positions outside 0 and 1 throw an Error, and getCount keeps the pager
                    // within that range.
                    throw new Error("Get unknown item in  gom fragment pager adapter");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles are fixed per position, and the same Error is thrown for any position outside 0
         * and 1.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "GOM Connect";
                    break;
                case 1:
                    title = "Login/Register";
                    break;
                default:
                    throw new Error("Get unknown item in  gom fragment pager adapter");
            }
            return title;
        }
    }
}
