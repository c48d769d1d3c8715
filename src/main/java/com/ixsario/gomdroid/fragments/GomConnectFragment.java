/*
 * Drives the main VPN connect screen: a press-animated button toggles the VPN, and the label,
 * button image and spinner follow the VPN state. Status arrives through updateState as a state
 * string, is mapped to a GomVpnStatus by changeStatus, and is drawn on the UI thread through
 * mHandler. connectVpn walks a chain of account checks, re-entering itself after each async fetch,
 * then writes the proxy settings into the profile named "GOM" and launches LaunchVPN. A timeout
 * thread, replaced on each launch and interrupted on success, failure or disconnect, drops a
 * connection that stalls and retries with a new proxy. The service binding made in onCreate
 * provides mService, used to stop the VPN and read strings.
 */
package com.ixsario.gomdroid.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixsario.gomdroid.GomAccountManager;
import com.ixsario.gomdroid.GomUtils;
import com.ixsario.gomdroid.LaunchVPN;
import com.ixsario.gomdroid.R;
import com.ixsario.gomdroid.VpnProfile;
import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.core.OpenVPNService;
import com.ixsario.gomdroid.core.ProfileManager;
import com.ixsario.gomdroid.core.VpnStatus;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Calendar;

public class GomConnectFragment extends Fragment implements VpnStatus.StateListener {
    /**
     * Dialog fragments are kept in fields so dismissDialogs can close whichever of them was last
     * shown.
     */
    GomCannotOpenTunDialogFragment cannotOpenTunDialogFragment;
    GomSignInDialogFragment signInDialogFragment;
    GomRatingDialogFragment ratingDialogFragment;

    /**
     * Stays null until the bind made in onCreate completes, and again after a disconnect, so every
     * use checks it first.
     */
    protected OpenVPNService mService;
    private View mView;
    private ServiceConnection mVpnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            // The binder is cast to OpenVPNService.LocalBinder, so the bind only works with that
            // service running in the same process.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * A Java Thread cannot be started twice, so connectVpn swaps in a fresh thread from
     * getVpnConnectionTimeoutThread for each launch instead of reusing this one.
     */
    private Thread mVpnConnectionTimeoutThread = getVpnConnectionTimeoutThread();

    /**
     * Tied to the looper of the thread that constructs the fragment, so changeStatus can be called
     * from any thread and still change views on that looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Starts as UNKNOWN, a value no state string maps to, so the first real state always passes
     * the no-change check in changeStatus.
     */
    private GomVpnStatus mStatus = GomVpnStatus.UNKNOWN;

    public static GomConnectFragment newInstance() {
        return new GomConnectFragment();
    }

    /**
     * Builds a thread that sleeps for FinalVariables.VPN_TIMEOUT; an interrupt during the sleep
     * throws InterruptedException, which is swallowed, so the thread ends without acting.
     */
    private Thread getVpnConnectionTimeoutThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(FinalVariables.VPN_TIMEOUT);
                    // Timeout handling touches views and dialogs, so it is sent to the UI thread,
                    // and only while the fragment is still attached.
                    if (getActivity() != null) // The fragment is active
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Time spent waiting for the user to accept the system VPN prompt
                                // does not count, so the timeout is ignored while in that state.
                                if (mStatus != GomVpnStatus.WAITING_FOR_USER_PERMISSION) // Time out only raise when VPN status is not WAITING_FOR_USER_PERMISSION
                                //We get timeout, notify user and disconnect VPN
                                {
                                    GomUtils.showToast(getActivity(), R.string.error_vpn_timeout);
                                    Log.e("GOM5", "VPN connection timeout");
                                    // Disconnect comes first, then a new proxy is fetched, and
                                    // connectVpn runs from its callback, so the retry uses the new
                                    // proxy settings.
                                    disconnectVpn();
                                    //Get a new proxy and reconnect after that
                                    GomAccountManager.getNewProxy(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            connectVpn();
                                        }
                                    });
                                }
                            }
                        });
                    else { // The fragment is not active
                        // With no attached activity, disconnectVpn only posts the DISCONNECTING
                        // status; the profile reset and stopVPN call inside it both need an
                        // activity.
                        disconnectVpn();
                    }
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /**
     * Callback from VpnStatus that turns a raw state string into a GomVpnStatus; logmessage and
     * level only go to the log, which is why onCreateView can pass null for them.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        Log.d("GOM5",
                "VPN status update: " +
                        state + ":" + logmessage + ":" + localizedResId + ":" + level);
        switch (state) {
            case "NONETWORK":
                changeStatus(GomVpnStatus.NO_NETWORK);
                break;
            case "CONNECTED":
                // Interrupt stops the timeout sleep and join blocks until the timeout thread has
                // ended, so a successful connection is not later taken for a timeout.
                if (mVpnConnectionTimeoutThread != null) {
                    mVpnConnectionTimeoutThread.interrupt();
                    try {
                        mVpnConnectionTimeoutThread.join(); //Join, wait for thead return
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The connect count is the value showRatingDialog compares with
                // FinalVariables.numActivationBeforeRating.
                if (getActivity() != null)
                    GomAccountManager.increaseVpnConnectCount(getActivity());
                changeStatus(GomVpnStatus.CONNECTED);
                break;
            case "DISCONNECTED":
            case "NOPROCESS":
            case "EXITING":
                changeStatus(GomVpnStatus.DISCONNECTED);
                break;
            case "CANNOT_OPEN_TUN":
                handleErrorOpeningTun();
                changeStatus(GomVpnStatus.DISCONNECTED);
                break;
            case "AUTH_FAILED":
                handleAuthFailed();
                changeStatus(GomVpnStatus.DISCONNECTED);
                break;
            case "USER_VPN_PERMISSION":
                changeStatus(GomVpnStatus.WAITING_FOR_USER_PERMISSION);
                break;
            case "USER_VPN_PERMISSION_CANCELLED":
                handleUserDeniesVpnPermission();
                break;
            // Any state string not named above counts as progress; for example, an intermediate
            // handshake state shows the spinner as CONNECTING.
            default://Considered as GomVpnStatus.CONNECTING
                changeStatus(GomVpnStatus.CONNECTING);
                break;
        }
    }

    /**
     * A refused VPN prompt ends the attempt without a retry: the timer is stopped and the button
     * returns to its idle look.
     */
    private void handleUserDeniesVpnPermission() {
        //Interrupt the time-out thread
        if (mVpnConnectionTimeoutThread != null && !mVpnConnectionTimeoutThread.isInterrupted()) {
            mVpnConnectionTimeoutThread.interrupt();
        }
        changeStatus(GomVpnStatus.DISCONNECTED);
    }

    /**
     * The service is itself a Context, so its getString resolves the message; the retry, a new
     * proxy followed by connectVpn, also happens only while the service is bound.
     */
    private void handleAuthFailed() {
        if (mService != null) {
            GomUtils.showToast(getActivity(), mService.getString(R.string.error_auth_failed));
            GomAccountManager.getNewProxy(getActivity(), new Runnable() {
                @Override
                public void run() {
                    connectVpn();
                }
            });
        }
    }

    /**
     * The timer is stopped so the timeout path does not run a reconnect on top of the error
     * report.
     */
    private void handleErrorOpeningTun() {
        //Interrupt the time-out thread
        if (mVpnConnectionTimeoutThread != null && !mVpnConnectionTimeoutThread.isInterrupted()) {
            mVpnConnectionTimeoutThread.interrupt();
        }
        Activity act = getActivity();
        // A dialog needs the main activity in the foreground; when that fails, a toast is the only
        // feedback the user gets.
        if (act != null && act instanceof GomMainActivity) {
            if (GomMainActivity.isActivityNotPaused()) {
                showCannotOpenTunDialog();
            } else { //Impossible to show dialog, then show toast
                GomUtils.showToast(getActivity(), "GOM Error: Cannot open TUN, please restart your device.");
            }
        } else { //Impossible to show dialog, then show toast
            GomUtils.showToast(getActivity(), "GOM Error: Cannot open TUN, please restart your device.");
        }
    }

    /**
     * Repeated reports of the same status do nothing, so the views are not redrawn and the
     * NO_NETWORK toast is not repeated.
     */
    private void changeStatus(GomVpnStatus newStatus) {
        if (newStatus != mStatus) { // New status only
            Log.d("GOM5", "Changing status to " + newStatus);
            mStatus = newStatus;
            // Looked up through mView, which onCreateView sets, so the status field changes but
            // the views are left alone when the button is not in the layout.
            ImageButton btnConnect = (ImageButton) mView.findViewById(R.id.btnConnect);
            if (btnConnect != null) { // Only update the GUI when the button exists
                mHandler.post(new Runnable() { //Must use Runnable to change the GUI
                    @Override
                    public void run() {
                        // The views are found again through the activity because the runnable runs
                        // later, when the fragment may have been detached.
                        Activity activity = getActivity();
                        if (activity != null) {
                            TextView tvConnectLabel = (TextView) activity.findViewById(R.id.tvConnectLabel);
                            ImageButton btnConnect = (ImageButton) activity.findViewById(R.id.btnConnect);
                            CircularProgressBar progressBar = (CircularProgressBar) activity.findViewById(R.id.btnConnectProgress);
                            if (tvConnectLabel != null && btnConnect != null) {
                                switch (newStatus) {
                                    // NO_NETWORK shows a toast and then falls through to the
                                    // disconnected look, since there is no break before
                                    // DISCONNECTED.
                                    case NO_NETWORK:
                                        GomUtils.showToast(getActivity(), R.string.error_contacting_server);
                                    case DISCONNECTED:
                                    case DISCONNECTING:
                                        tvConnectLabel.setText(getString(R.string.connect_guide));
                                        btnConnect.setImageResource(R.drawable.button_connect);
                                        progressBar.setVisibility(View.INVISIBLE);
                                        break;

                                    case CONNECTING:
                                    case PREPARING_CONNECTION:
                                    // Waiting for permission shares the connecting look, so the
                                    // spinner keeps turning while the system prompt is open.
                                    case WAITING_FOR_USER_PERMISSION:
                                        tvConnectLabel.setText(getString(R.string.connecting_status));
                                        btnConnect.setImageResource(R.drawable.button_connect);
                                        progressBar.setVisibility(View.VISIBLE);
                                        break;

                                    case CONNECTED:
                                        tvConnectLabel.setText(getString(R.string.disconnect_guide));
                                        btnConnect.setImageResource(R.drawable.button_activated);
                                        progressBar.setVisibility(View.INVISIBLE);
                                        break;

                                }
                            } else
                                Log.e("GOM5", "Cannot find connect status label");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BIND_AUTO_CREATE creates the service if it is not running; mService is filled in later
        // by onServiceConnected, not by the time this returns.
        try {
            Intent intent = new
                    Intent(getActivity(), OpenVPNService.class);
            intent.setAction("com.ixsario.gomdroid.START_SERVICE");
            getActivity().bindService(intent,
                    mVpnServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("GOM5", "Get exception while binding disconnect service");
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_gom_connect, container, false);
        // The button and spinner share one FrameLayout.LayoutParams object, which both animations
        // change in place.
        final ImageButton btnConnect = (ImageButton) mView.findViewById(R.id.btnConnect);
        final CircularProgressBar progressBar = (CircularProgressBar) mView.findViewById(R.id.btnConnectProgress);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnConnect.getLayoutParams();

        //Animate button on down
        float density = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
        Animation pressDownAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Pushes the button down by up to 15 dp, with density converting dp to pixels; at
                // density 2.0 and interpolatedTime 0.5 the top margin is (int)(15*2*0.5) = 15 px,
                // reaching 30 px at the end.
                int newTopMargin = (int) (15 * density * interpolatedTime);
                params.setMargins(0, newTopMargin, 0, 0);
                btnConnect.setLayoutParams(params);
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setLayoutParams(params);
            }
        };
        pressDownAnimation.setInterpolator(new DecelerateInterpolator());
        // Each animation lasts 80 ms; the DecelerateInterpolator slows the motion toward the end.
        pressDownAnimation.setDuration(80);

        //Animate button on release
        Animation releaseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The reverse of the press animation: with density 2.0 the margin goes from 30 px
                // back to 0 as interpolatedTime runs from 0 to 1.
                int newTopMargin = (int) (15 * density * (1 - interpolatedTime));
                params.setMargins(0, newTopMargin, 0, 0);
                btnConnect.setLayoutParams(params);
                progressBar.setLayoutParams(params);
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setLayoutParams(params);
            }
        };
        releaseAnimation.setInterpolator(new DecelerateInterpolator());
        releaseAnimation.setDuration(80);

        //Set onclick listener
        btnConnect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK strips the pointer index so multi-touch variants match
                // the plain action constants.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: { // When user finger touches down on the button, animate the button
                        btnConnect.clearAnimation();
                        btnConnect.startAnimation(pressDownAnimation);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.clearAnimation();
                            progressBar.startAnimation(pressDownAnimation);
                        }
                        break;
                    }
                    // An outside or cancelled touch springs the button back without toggling the
                    // connection.
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL: {
                        btnConnect.clearAnimation();
                        btnConnect.startAnimation(releaseAnimation);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.clearAnimation();
                            progressBar.startAnimation(releaseAnimation);
                        }
                        break;
                    }
                    // The toggle happens on finger lift, so a press the system cancels never
                    // connects or disconnects.
                    case MotionEvent.ACTION_UP: { // When user finger picks up from the button, animate the button and call connect/disconnect method
                        btnConnect.clearAnimation();
                        btnConnect.startAnimation(releaseAnimation);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.clearAnimation();
                            progressBar.startAnimation(releaseAnimation);
                        }
                        //Connect or disconnect
                        toggleGomVpnConnection();
                        break;
                    }
                }
                // Returning true consumes every touch event, so this listener is the only path
                // from a press to toggleGomVpnConnection.
                return true;
            }
        });
        // The listener is registered only after mView is inflated, because changeStatus reads
        // mView; it is removed again in onDestroy.
        VpnStatus.addStateListener(GomConnectFragment.this);
        // Replays the last known VPN state so the button reflects an already running or stopped
        // VPN as soon as the view appears.
        updateState(VpnStatus.getLastState(), null, 0, null);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * UNKNOWN, DISCONNECTING and WAITING_FOR_USER_PERMISSION fall through both checks, so a press
     * in those states does nothing.
     */
    public void toggleGomVpnConnection() {
        //Retrying connection when connect btn is click
        if (mStatus == GomVpnStatus.DISCONNECTED || mStatus == GomVpnStatus.NO_NETWORK) {
            connectVpn();
        } else if (mStatus == GomVpnStatus.CONNECTED || mStatus == GomVpnStatus.CONNECTING || mStatus == GomVpnStatus.PREPARING_CONNECTION) {
            disconnectVpn();
        }
    }

    /**
     * Each missing prerequisite triggers an async fetch whose callback calls connectVpn again; the
     * chain goes on only when the sign-in email, the plan and an active subscription are all
     * present.
     */
    private void connectVpn() {
        //If selected Account is null
        if (GomAccountManager.email == null) {//null
            // show select account dialog
            showSignInDialog(new Runnable() {
                @Override
                public void run() {
                    GomAccountManager.selectAccount(getActivity());
                }
            });

        } else //AccountDetails is not null
            if (GomAccountManager.plan == null) {//null
                // reload account details
                GomAccountManager.getUserAccountDetails(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        connectVpn();
                    }
                });
            } else //AccountDetails is not null
                if (GomAccountManager.isUserSubscriptionActive()) { // Set the button to PREPARING_CONNECTION, get a new proxy if needed, and connect in the Runnable
                    // Set before any proxy fetch, so a press during the fetch is treated as a
                    // disconnect by toggleGomVpnConnection.
                    changeStatus(GomVpnStatus.PREPARING_CONNECTION);
                    if (!GomAccountManager.isProxyAvailable())
                        GomAccountManager.getNewProxy(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                connectVpn();
                            }
                        });
                    else {
                        if (getActivity() == null)
                            return; // Fragment is not active

                        // Check for rating dialog
                        showRatingDialog();

                        Log.i("GOM5", "Proxy host:" + GomAccountManager.proxyHost);
                        Log.i("GOM5", "Proxy port:" + GomAccountManager.proxyPort);
                        Log.i("GOM5", "Proxy username:" + GomAccountManager.proxyUsername);
                        // The password is logged only as a mask or null, showing whether it is set
                        // without printing it.
                        Log.i("GOM5", "Proxy password:" + (GomAccountManager.proxyPassword != null ? "****" : null));
                        // The profile is looked up by the fixed name "GOM", so every connection
                        // reuses one stored profile and only its server and credential fields
                        // change.
                        VpnProfile profile = ProfileManager.getInstance(getActivity()).getProfileByName("GOM");
                        //Check if gomProfile already exists, then just replace the username, password in the config

                        Boolean gomProfileExist = true; // initialise value
                        if (profile == null) { //not exist
                            gomProfileExist = false;
                            profile = getNewProfile();
                        }
                        // Host, port, credentials and certificate file names are overwritten on
                        // every connect, so a new proxy from getNewProxy takes effect even on a
                        // reused profile.
                        profile.mUsername = GomAccountManager.proxyUsername;
                        profile.mPassword = GomAccountManager.proxyPassword;
                        profile.mServerName = GomAccountManager.proxyHost;
                        profile.mServerPort = GomAccountManager.proxyPort;
                        profile.mCaFilename = GomAccountManager.proxyCa;
                        profile.mClientCertFilename = GomAccountManager.proxyClientCert;
                        profile.mClientKeyFilename = GomAccountManager.proxyClientKey;

                        // Only a new profile is added, which keeps the list from gaining a second
                        // "GOM" entry on later connects.
                        if (!gomProfileExist)
                            ProfileManager.getInstance(getActivity()).addProfile(profile);

                        //Save all Profiles available
                        ProfileManager.getInstance(getActivity()).saveProfileList(getActivity());
                        //Save the profile
                        ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), profile);

                        Intent intent = new Intent(getActivity(), LaunchVPN.class);
                        // LaunchVPN gets the profile through its UUID extra, which is why the
                        // profile is saved before the launch.
                        intent.putExtra("com.ixsario.gomdroid.shortcutProfileUUID", profile.getUUID().toString());
                        intent.setAction(Intent.ACTION_MAIN);

                        if (mVpnConnectionTimeoutThread == null) {
                            mVpnConnectionTimeoutThread = getVpnConnectionTimeoutThread();
                            getActivity().startActivity(intent);
                        } else {
                            // Interrupt the previous connection thread
                            if (mVpnConnectionTimeoutThread.isAlive()) {
                                mVpnConnectionTimeoutThread.interrupt(); //Interrupt the previous connection thread
                            }
                            try {
                                // join waits on the UI thread for the old timer to end; after the
                                // interrupt that happens as soon as its sleep is broken, and a
                                // thread that never started returns at once.
                                mVpnConnectionTimeoutThread.join();
                                mVpnConnectionTimeoutThread = getVpnConnectionTimeoutThread();
                                getActivity().startActivity(intent);
                                // The new timer starts after the launch request, so the timeout
                                // counts from the moment LaunchVPN is started.
                                mVpnConnectionTimeoutThread.start();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // With no active subscription, the settings page at adapter position 1 is
                    // asked to show its purchase dialog, but only when the host and that page have
                    // the expected types.
                    Activity act = getActivity();
                    if (act instanceof GomMainActivity) {
                        Fragment frag = ((GomMainActivity) act).getPageAdapter().getItem(1);
                        if (frag instanceof GomSettingFragment)
                            ((GomSettingFragment) frag).showPurchaseDialog();
                    }
                }
    }

    /**
     * The rating dialog appears only when the activity is in the foreground, the connect count has
     * reached FinalVariables.numActivationBeforeRating and the user has not chosen to skip rating.
     */
    private void showRatingDialog() {
        if (getActivity() != null) {
            if (GomMainActivity.isActivityNotPaused() && GomAccountManager.getVpnConnectCount(getActivity()) >= FinalVariables.numActivationBeforeRating && !GomAccountManager.getSkipRating(getActivity())) {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    // All three dialogs use the "dialog" tag, so showing one removes any dialog
                    // already there and at most one is on screen.
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Adding the transaction to the back stack lets the back key dismiss the
                    // dialog.
                    ft.addToBackStack(null);
                    ratingDialogFragment = GomRatingDialogFragment.newInstance();
                    ratingDialogFragment.show(ft, "dialog");
                }
            }
        }
    }

    /**
     * Default settings for a first-time "GOM" profile; connectVpn fills in the server and
     * credential fields afterwards.
     */
    private VpnProfile getNewProfile() {
        VpnProfile profile = new VpnProfile("GOM");
        profile.mUseUdp = true;
        profile.mPersistTun = true;
        profile.mCipher = "AES-128-CBC";
        profile.mAuth = "SHA1";
        profile.mNobind = true;
        profile.mConnectRetry = "5";
        profile.mConnectRetryMax = "5";
        // The resolv-retry line is carried as raw config text, enabled by mUseCustomConfig below.
        profile.mCustomConfigOptions = "# These Options were found in the config file do not map to config settings:\nresolv-retry infinite \n";
        profile.mCustomRoutes = null;
        profile.mDNS1 = "8.8.8.8";
        profile.mDNS2 = "8.8.4.4";
        profile.mExcludedRoutes = null;
        profile.mExcludedRoutesv6 = null;
        profile.mAllowLocalLAN = true;
        profile.mAuthenticationType = 5;
        profile.mCheckRemoteCN = false;
        profile.mExpectTLSCert = false;
        profile.mOverrideDNS = false;
        profile.mRoutenopull = false;
        profile.mUseCustomConfig = true;
        profile.mUseFloat = false;
        profile.mUseLzo = false;
        profile.mUsePull = true;
        profile.mUseRandomHostname = false;
        profile.mUseTLSAuth = false;
        profile.mUseUdp = true;
        profile.mX509AuthType = 3;

        profile.mUseDefaultRoute = false;
        profile.mUseDefaultRoutev6 = false;
        profile.mPKCS12Password = "";
        profile.mVerb = "3";

        return profile;
    }

    /**
     * Public so the host or the timeout thread can stop the VPN; the timer is interrupted first so
     * a stop cannot set off a timeout retry.
     */
    public void disconnectVpn() {
        //Interrupt the time-out thread
        if (mVpnConnectionTimeoutThread != null && !mVpnConnectionTimeoutThread.isInterrupted()) {
            mVpnConnectionTimeoutThread.interrupt();
        }
        changeStatus(GomVpnStatus.DISCONNECTING);
        if (getActivity() != null) {
            // The connected profile is marked disconnected before stopVPN is sent through the
            // management interface, which happens only while the service is bound and exposes one.
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity().getApplicationContext());
            if (mService != null && mService.getManagement() != null)
                mService.getManagement().stopVPN();
        }
    }

    /**
     * Same tagged-dialog steps as showRatingDialog; when the activity is paused nothing is shown,
     * and handleErrorOpeningTun shows a toast instead.
     */
    void showCannotOpenTunDialog() {
        if (getActivity() != null) {
            if (GomMainActivity.isActivityNotPaused()) {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    cannotOpenTunDialogFragment = GomCannotOpenTunDialogFragment.newInstance();
                    cannotOpenTunDialogFragment.show(ft, "dialog");
                }
            }
        }
    }

    /**
     * The given runnable, which may be null, is wrapped and passed to the sign-in dialog as its
     * completion callback.
     */
    void showSignInDialog(final Runnable then) {
        if (getActivity() != null) {
            if (GomMainActivity.isActivityNotPaused()) {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    signInDialogFragment = GomSignInDialogFragment.newInstance(new Runnable() {
                        @Override
                        public void run() {
                            if (then != null) {
                                then.run();
                            }
                        }
                    });
                    signInDialogFragment.show(ft, "dialog");
                }
            }
        }
    }

    /**
     * dismissAllowingStateLoss lets these dismissals run even after the activity state has been
     * saved.
     */
    void dismissDialogs() {
        if (cannotOpenTunDialogFragment != null)
            cannotOpenTunDialogFragment.dismissAllowingStateLoss();
        if (signInDialogFragment != null)
            signInDialogFragment.dismissAllowingStateLoss();
        if (ratingDialogFragment != null)
            ratingDialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Removing the listener first stops VpnStatus from calling changeStatus on a fragment
        // being destroyed.
        VpnStatus.removeStateListener(this);
        // The cast assumes the host is GomMainActivity; any other host would throw
        // ClassCastException here.
        GomMainActivity act = (GomMainActivity) getActivity();
        if (act != null) act.unbindService(mVpnServiceConnection);
        if (act != null && GomMainActivity.isActivityNotPaused()) dismissDialogs();
        super.onDestroy();
    }

    /**
     * Refreshes the account details and, once they arrive, disconnects when GomUtils.secsDiff
     * between planExpiry and the current time is negative.
     */
    public void handleVpnExpire() {
        GomAccountManager.getUserAccountDetails(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (GomUtils.secsDiff(GomAccountManager.planExpiry, Calendar.getInstance()) < 0) {
                    disconnectVpn();
                }
            }
        });
    }

    /**
     * UNKNOWN is only the starting value; updateState never maps a state string to it or to
     * DISCONNECTING or PREPARING_CONNECTION, which come from disconnectVpn and connectVpn.
     */
    public enum GomVpnStatus {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        PREPARING_CONNECTION,
        UNKNOWN,
        NO_NETWORK,
        DISCONNECTING,
        WAITING_FOR_USER_PERMISSION
    }
}
