/*
 * Shows the signed-in account's plan, expiry and email, and opens sign-in or upgrade dialogs. Each
 * onCreateView inflates the layout, wires the two buttons and replaces the single account listener
 * registered with GomAccountManager. It also restarts mCounterThread, which wakes every
 * FinalVariables.planExpiryUpdateInterval. On each pass it asks the connect fragment on page 0 to
 * stop an expired VPN that is still running, then refreshes the UI. updateUserDetailsUI can run on
 * the main thread or on that background thread, so it posts every view change through mHandler.
 * onDestroy removes the listener, interrupts the thread and dismisses any upgrade dialog.
 */
package com.ixsario.gomdroid.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixsario.gomdroid.GomAccountManager;
import com.ixsario.gomdroid.GomUtils;
import com.ixsario.gomdroid.R;
import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.core.VpnStatus;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import java.util.Calendar;

public class GomSettingFragment extends Fragment {

    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * fragment; updateUserDetailsUI posts through it so the counter thread never touches views
     * directly.
     */
    Handler mHandler = new Handler();
    /**
     * At most one loop stays alive, because each new view interrupts the previous thread before
     * starting another.
     */
    Thread mCounterThread;
    /**
     * Holds the last inflated view; updateUserDetailsUI does nothing while it is null.
     */
    View mView;
    /**
     * Keeps the most recently shown upgrade dialog so onDestroy can dismiss it.
     */
    GomUpgradeDialogFragment upgradeDialog;

    private GomAccountManager.UserAccountChangedListener accountListener;

    public static GomSettingFragment newInstance() {
        return new GomSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With no container the method returns before wiring buttons, registering a listener or
        // starting the thread.
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_gom_setting, container, false);
        mView = v;

        Button btnUpgrade = (Button) v.findViewById(R.id.btnUpgrade);
        final Button btnLogin = (Button) v.findViewById(R.id.btnLogin);

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        // perform an initial UI update based on starting information
        updateUserDetailsUI();

        // A rebuilt view replaces the listener of the one before it.
        GomAccountManager.removeAccountListener(accountListener);
        accountListener = new GomAccountManager.UserAccountChangedListener() {
            @Override
            public void onAccountDetailsChanged() {
                updateUserDetailsUI();
            }
        };
        GomAccountManager.addAccountListener(accountListener);


        // Runs until the next onCreateView or onDestroy interrupts it. An interrupt during sleep
        // ends it through the InterruptedException branch; one arriving elsewhere is seen by
        // Thread.interrupted(), which also clears the flag.
        if (mCounterThread != null) {
            mCounterThread.interrupt();
        }
        mCounterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        // The loop sleeps first, so the first expiry check comes one full interval
                        // after the view is built; the earlier updateUserDetailsUI call covers the
                        // initial display.
                        Thread.sleep(FinalVariables.planExpiryUpdateInterval);
                        // handlePlanExpired runs only when the subscription is inactive and the
                        // last VPN state is neither DISCONNECTED nor NOPROCESS; the UI refresh
                        // below runs on every pass.
                        if (!GomAccountManager.isUserSubscriptionActive()) {
                            String state = VpnStatus.getLastState();
                            if (state.equals("DISCONNECTED") || state.equals("NOPROCESS") ) {
                                // great, VPN is disconnected
                            }
                            else {
                                // user's VPN has just expired and we have to stop it
                                handlePlanExpired();
                            }
                        }
                        updateUserDetailsUI();
                    } while (!Thread.interrupted());
                    Log.d("GOM5", "Plan expiry counter thread is stopping by interruption");
                } catch (InterruptedException e) {
                    // stop without doing anything
                    Log.d("GOM5", "Plan expiry counter thread is stopping by interruption");
                } catch (ClassCastException ignored) {
                } // At this point the fragment is likely stopped
            }

            private void handlePlanExpired() {
                // The casts here run inside run's try block, so a ClassCastException ends the
                // thread through the empty catch.
                GomMainActivity act = (GomMainActivity) getActivity();
                if (act != null) {
                    // Page 0 of the activity's pager adapter is treated as the connect fragment,
                    // which owns the VPN shutdown.
                    GomConnectFragment frag = (GomConnectFragment) act.getPageAdapter().getItem(0);
                    if (frag != null) {
                        frag.handleVpnExpire();
                    }
                }
            }
        });

        mCounterThread.start();

        return v;
    }

    public void updateUserDetailsUI() {

        if (mView != null) {
            final TextView tvPlan = (TextView) mView.findViewById(R.id.plan);
            final TextView tvPlanLabel = (TextView) mView.findViewById(R.id.planLabel);
            final TextView tvEmail = (TextView) mView.findViewById(R.id.userEmail);
            final Button btnUpgrade = (Button) mView.findViewById(R.id.btnUpgrade);
            final Button btnLogin = (Button) mView.findViewById(R.id.btnLogin);
            // The account fields are read on the calling thread, and the posted Runnable uses
            // these copies, except for email, which it reads again from GomAccountManager.
            final String plan = GomAccountManager.plan;
            final String status = GomAccountManager.status;
            final Calendar planExpiry = GomAccountManager.planExpiry;
            final String email = GomAccountManager.email;

            // If any required view or account value is missing, the update is skipped and the
            // previous text stays on screen.
            if (tvPlan == null || tvEmail == null || btnUpgrade == null || plan == null || planExpiry == null || email == null || btnLogin == null)
                return;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnLogin.setVisibility(View.GONE);
                    tvPlan.setVisibility(View.VISIBLE);
                    tvPlanLabel.setVisibility(View.VISIBLE);
                    tvEmail.setText(GomAccountManager.email);
                    if (plan != null) {
                        tvPlan.setText(plan);

                        // Only the "Trial" plan shows the upgrade button; INVISIBLE hides it but
                        // keeps its space in the layout.
                        if (!plan.equals("Trial")) {
                            btnUpgrade.setVisibility(View.INVISIBLE);
                        }
                        else {
                            btnUpgrade.setVisibility(View.VISIBLE);
                        }

                        // For a "pending" status the bare plan name is shown and the expiry is not
                        // consulted.
                        if (status != null && status.equals("pending")) {
                            tvPlan.setText(plan);
                        }
                        else {
                            // A negative difference shows "(expired)"; for a non-negative one,
                            // only Trial appends the remaining time. For example, a Trial with 90
                            // seconds left reads "Trial - 2 minute(s) remaining".
                            float secs = GomUtils.secsDiff(planExpiry, Calendar.getInstance());
                            String friendlyTime = getFriendlyDisplayFromTimeDiff(secs);

                            if (secs >= 0) {
                                if (!plan.equals("Trial")) {
                                    tvPlan.setText(plan);
                                }
                                else {
                                    tvPlan.setText(plan + " - " + friendlyTime + " remaining");
                                }
                            } else {
                                tvPlan.setText(plan + " (expired)");
                            }
                        }
                    }
                }

                public String getFriendlyDisplayFromTimeDiff(float duration) {
                    // The value is floored first and the chosen unit is then rounded up, so 90
                    // gives ceil(1.5) = "2 minute(s)" and 3601 gives "2 hour(s)"; under 60 it
                    // prints whole seconds.
                    duration = (float)Math.floor(duration);

                    float minuteInSecs = 60;
                    float hourInSecs = minuteInSecs * 60;
                    float dayInSecs = hourInSecs * 24;
                    // Because months are fixed at 30 days, a year here is 360 days.
                    float monthInSecs = dayInSecs * 30; // fixed for simplicity
                    float yearInSecs = monthInSecs * 12; // fixed for simplicity

                    if (duration >= yearInSecs) {
                        return (int)Math.ceil(duration / yearInSecs) + " year(s)";
                    }
                    else if (duration >= monthInSecs) {
                        return (int) Math.ceil(duration / monthInSecs) + " month(s)";
                    }
                    else if (duration >= dayInSecs) {
                        return (int)Math.ceil(duration / dayInSecs) + " day(s)";
                    }
                    else if (duration >= hourInSecs) {
                        return (int)Math.ceil(duration / hourInSecs) + " hour(s)";
                    }
                    else  if (duration >= minuteInSecs) {
                        return (int)Math.ceil(duration / minuteInSecs) + " minute(s)";
                    }
                    else if (duration >= 0) {
                        return (int)duration + " second(s)";
                    }
                    else {
                        return "Negative time";
                    }

                }
            });
        }
    }

    void showLoginDialog() {
        GomMainActivity mainAct = (GomMainActivity)getActivity();
        // Sign-in goes through the connect fragment's dialog, and the Runnable then calls
        // selectAccount with whatever activity this fragment has at that moment.
        if (mainAct != null && mainAct.isActivityNotPaused() == true) {
            GomMainActivity.GomFragmentPagerAdapter pageAdapter = mainAct.getPageAdapter();
            if (pageAdapter != null) {
                GomConnectFragment fragment = (GomConnectFragment) pageAdapter.getItem(0);
                if (fragment!=null) {
                    fragment.showSignInDialog(new Runnable() {
                        @Override
                        public void run() {
                            GomAccountManager.selectAccount(getActivity());
                        }
                    });
                }
            }
        }
    }

    void showPurchaseDialog(){

        if (getActivity() == null) return;
        // The dialog is not shown without an activity or while the activity is paused.
        if (!GomMainActivity.isActivityNotPaused()) return;

        FragmentManager fm = getFragmentManager();
        if (fm != null) {

            FragmentTransaction ft = fm.beginTransaction();
            // A fragment already tagged "dialog" is removed in the same transaction, so only one
            // is on screen; addToBackStack lets Back pop the whole transaction.
            Fragment prev = fm.findFragmentByTag("dialog");

            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            upgradeDialog = GomUpgradeDialogFragment.newInstance();
            upgradeDialog.show(ft, "dialog");
        }
    }
    
    private void dismissPurchaseDialog(){
        if(upgradeDialog != null){
            // dismissAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            upgradeDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {

        // The listener is removed before the thread is interrupted; a post already queued by the
        // thread still finds mView and updates it.
        GomAccountManager.removeAccountListener(accountListener);

        if (mCounterThread != null) {
            mCounterThread.interrupt();
        }
        GomMainActivity act = ((GomMainActivity)getActivity());

        if (act!= null && act.isActivityNotPaused() == true) {
            dismissPurchaseDialog();
        }
        
        super.onDestroy();
    }
}
