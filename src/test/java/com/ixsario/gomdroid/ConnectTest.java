/*
 * Drives the connect button end to end under Robolectric. Each test starts signed in, takes the
 * LaunchVPN that the button started, answers the VPN permission and waits on the connect label,
 * toasts and dialogs. TunShadow replaces the Builder's establish, and the AccountServer stub lets
 * tests renew credentials or expire a plan. Together the tests cover the written config, a refused
 * permission, a relaunch with stale credentials, a missing tun, an unreachable server, plan
 * expiry, the rating prompt and the connection timeout.
 */
package com.ixsario.gomdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.ixsario.gomdroid.core.ProfileManager;
import com.ixsario.gomdroid.core.VpnStatus;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import stubs.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the shadow, so every VpnService.Builder.establish call in these tests runs TunShadow's
 * version.
 */
@Config(shadows = ConnectTest.TunShadow.class)
public class ConnectTest extends GomTestBase {

    /** The phone's tun device: establish() gives one while tunAvailable is true. */
    @Implements(VpnService.Builder.class)
    public static class TunShadow {
        /**
         * Static, so it is shared across tests; signedIn sets it to true before each test, and
         * noTunShowsTheDialog turns it off.
         */
        static boolean tunAvailable;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temp file is created on every call, even when null is returned; OpenVPNService
            // only needs a descriptor that is not null and can be closed.
            File tun = File.createTempFile("tun", null);
            return tunAvailable ? ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY) : null;
        }
    }

    @Before
    public void signedIn() throws Exception {
        // Reset before launch, so a false value left by an earlier test cannot leak in.
        TunShadow.tunAvailable = true;
        launch();
        tapConnect();
        // nanoTime makes the address differ on every run, so no two tests sign in with the same
        // email.
        signIn("connect" + System.nanoTime() + "@mail.example");
    }

    private void waitForLabel(int resId) throws InterruptedException {
        // Polls until the connect label shows the given string; the same string names the wait if
        // it fails.
        waitFor(activity.getString(resId), () -> text(R.id.tvConnectLabel).equals(activity.getString(resId)));
    }

    private void grantAndWaitForConnected() throws InterruptedException {
        // Takes the button's LaunchVPN and grants it; disconnect_guide on the label means openTun
        // succeeded.
        answerVpnPermission(nextLaunchVpn(), true);
        waitForLabel(R.string.disconnect_guide);
    }

    @Test
    public void connectsThroughTheEngineAndDisconnects() throws Exception {
        // While the permission is unanswered, LaunchVPN has posted USER_VPN_PERMISSION at the
        // waiting level, which the page shows as connecting with the spinner visible.
        LaunchVPN launchVpn = nextLaunchVpn();
        waitForLabel(R.string.connecting_status);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnectProgress).getVisibility());
        answerVpnPermission(launchVpn, true);
        waitForLabel(R.string.disconnect_guide);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnConnectProgress).getVisibility());
        assertEquals(R.drawable.button_activated, shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.btnConnect)).getDrawable()).getCreatedFromResId());
        // Exactly one completed connection has been counted.
        assertEquals(1, GomAccountManager.getVpnConnectCount(activity));
        // Reads the file that OpenVPNService wrote, confirming that getConfigFile's output reached
        // the cache directory.
        String config = new String(Files.readAllBytes(new File(activity.getCacheDir(), "android.conf").toPath()));
        assertTrue(config, config.contains("remote 127.0.0.1 " + GomAccountManager.proxyPort + "\n"));
        // The CA is stored inline, so appendCert writes it as a <ca> block.
        assertTrue(config, config.contains("<ca>\n-----BEGIN CERTIFICATE-----"));

        // A tap while connected stops the VPN, which posts DISCONNECTED.
        tapConnect();
        waitForLabel(R.string.connect_guide);
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }

    @Test
    public void refusedPermissionShowsConnectAgain() throws Exception {
        LaunchVPN launchVpn = nextLaunchVpn();
        waitForLabel(R.string.connecting_status);
        // Refusing posts USER_VPN_PERMISSION_CANCELLED at the not-connected level, which turns the
        // label back to connect_guide.
        answerVpnPermission(launchVpn, false);
        waitForLabel(R.string.connect_guide);
    }

    @Test
    public void afterARelaunchStaleCredentialsGetANewProxyAndConnect() throws Exception {
        grantAndWaitForConnected();
        tapConnect();
        waitForLabel(R.string.connect_guide);
        // the app is closed and opened again in the same process; the closed page hears no more states
        controller.pause().stop().destroy();
        launch();
        // Saved to show at the end that the proxy credentials changed.
        String oldUsername = GomAccountManager.proxyUsername;
        // the account's credentials are renewed elsewhere, so the stored ones are refused
        HttpURLConnection other = (HttpURLConnection) new URL(FinalVariables.SERVER_ADDRESS + "/users/proxies?type=openvpn&service_token="
                + Uri.encode(GomAccountManager.serviceToken)).openConnection();
        // The request must succeed; otherwise the stored credentials would still be accepted and
        // no authentication failure would follow.
        assertEquals(200, other.getResponseCode());
        tapConnect();
        answerVpnPermission(nextLaunchVpn(), true);
        // The first attempt fails authentication and shows this toast; the app then fetches a new
        // proxy and starts LaunchVPN again, which grantAndWaitForConnected answers.
        waitForToast(activity.getString(R.string.error_auth_failed));
        grantAndWaitForConnected();
        assertNotEquals(oldUsername, GomAccountManager.proxyUsername);
    }

    @Test
    public void noTunShowsTheDialog() throws Exception {
        // With no tun, establish returns null and openTun posts CANNOT_OPEN_TUN.
        TunShadow.tunAvailable = false;
        answerVpnPermission(nextLaunchVpn(), true);
        waitFor("the TUN dialog", () -> dialogShowing(R.string.cannot_open_tun));
        // The label is back at connect_guide while the dialog is shown.
        assertEquals(activity.getString(R.string.connect_guide), text(R.id.tvConnectLabel));
    }

    @Test
    public void unreachableServerToastsNoNetwork() throws Exception {
        LaunchVPN launchVpn = nextLaunchVpn();
        // Edits the in-memory profile before permission is granted, so the config written by
        // onStartCommand uses port 1, where the connection is expected to be refused.
        ProfileManager.getInstance(activity).getProfileByName("GOM").mServerPort = "1";
        answerVpnPermission(launchVpn, true);
        waitForToast(activity.getString(R.string.error_contacting_server));
        waitForLabel(R.string.connect_guide);
    }

    @Test
    public void planExpiringWhileConnectedDisconnects() throws Exception {
        grantAndWaitForConnected();
        // The server now reports the credit as expired a minute ago, matching the local planExpiry
        // set below.
        AccountServer.setCreditExpiry(GomAccountManager.email, System.currentTimeMillis() / 1000 - 60);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        // A past local expiry while connected makes the app stop the VPN, which ends in
        // DISCONNECTED.
        GomAccountManager.planExpiry = past;
        waitFor("the VPN to stop", () -> "DISCONNECTED".equals(VpnStatus.getLastState()));
        waitForLabel(R.string.connect_guide);

        // with the VPN stopped, the expired plan is no longer refreshed from the server
        Calendar stillExpired = (Calendar) past.clone();
        GomAccountManager.planExpiry = stillExpired;
        // Waits 2.5 s; any refresh in that time would store a new Calendar, which assertSame would
        // catch.
        Thread.sleep(2500);
        assertSame(stillExpired, GomAccountManager.planExpiry);
    }

    private boolean ratingShown() {
        return dialogShowing(R.string.rating_message);
    }

    /**
     * Disconnects, taps again and grants the permission, adding one more completed connection.
     */
    private void reconnect() throws InterruptedException {
        tapConnect();
        waitForLabel(R.string.connect_guide);
        tapConnect();
        grantAndWaitForConnected();
    }

    @Test
    public void ratingIsAskedFromTheSecondActivationUntilRated() throws Exception {
        grantAndWaitForConnected();
        assertFalse(ratingShown());
        reconnect();
        assertFalse(ratingShown());
        reconnect();
        assertTrue(ratingShown());
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick(); // Later
        // Runs the posted click handling before checking that the dialog has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ratingShown());
        reconnect();
        assertTrue(ratingShown());
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // Rate
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the store intent among the started activities by its market URI.
        assertNotNull(nextStarted(shadowOf(activity)::getNextStartedActivity,
                intent -> Uri.parse("market://details?id=com.ixsario.gomdroid").equals(intent.getData())));
        reconnect();
        assertFalse(ratingShown());
    }

    @Test
    public void noConnectionWithin30SecondsGetsANewProxyAndReconnects() throws Exception {
        // A loopback socket that is never accepted: its backlog of 5 completes the TCP connect but
        // no OpenVPN handshake follows, so the engine can only time out.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            LaunchVPN launchVpn = nextLaunchVpn();
            ProfileManager.getInstance(activity).getProfileByName("GOM").mServerPort = String.valueOf(silent.getLocalPort());
            String oldUsername = GomAccountManager.proxyUsername;
            answerVpnPermission(launchVpn, true);
            // Sleeps most of VPN_TIMEOUT, so waitForToast's own limit only has to cover the
            // remainder.
            Thread.sleep(FinalVariables.VPN_TIMEOUT - 1000);
            waitForToast(activity.getString(R.string.error_vpn_timeout));
            // After the timeout the app fetches a new proxy and launches again; the new username
            // is checked below.
            grantAndWaitForConnected();
            assertNotEquals(oldUsername, GomAccountManager.proxyUsername);
        }
    }
}
