package com.ixsario.gomdroid;

import android.net.Uri;
import android.net.VpnService;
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
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import stubs.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ConnectTest.TunShadow.class)
public class ConnectTest extends GomTestBase {

    /** The phone's tun device: establish() gives one while tunAvailable is true. */
    @Implements(VpnService.Builder.class)
    public static class TunShadow {
        static boolean tunAvailable;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            return tunAvailable ? ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY) : null;
        }
    }

    @Before
    public void signedIn() throws Exception {
        TunShadow.tunAvailable = true;
        launch();
        tapConnect();
        signIn("connect" + System.nanoTime() + "@mail.example");
    }

    private void waitForLabel(int resId) throws InterruptedException {
        waitFor(activity.getString(resId), () -> text(R.id.tvConnectLabel).equals(activity.getString(resId)));
    }

    private void grantAndWaitForConnected() throws InterruptedException {
        answerVpnPermission(nextLaunchVpn(), true);
        waitForLabel(R.string.disconnect_guide);
    }

    @Test
    public void connectsThroughTheEngineAndDisconnects() throws Exception {
        LaunchVPN launchVpn = nextLaunchVpn();
        waitForLabel(R.string.connecting_status);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnectProgress).getVisibility());
        answerVpnPermission(launchVpn, true);
        waitForLabel(R.string.disconnect_guide);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnConnectProgress).getVisibility());
        assertEquals(R.drawable.button_activated, shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.btnConnect)).getDrawable()).getCreatedFromResId());
        assertEquals(1, GomAccountManager.getVpnConnectCount(activity));
        String config = new String(Files.readAllBytes(new File(activity.getCacheDir(), "android.conf").toPath()));
        assertTrue(config, config.contains("remote 127.0.0.1 " + GomAccountManager.proxyPort + "\n"));
        assertTrue(config, config.contains("<ca>\n-----BEGIN CERTIFICATE-----"));

        tapConnect();
        waitForLabel(R.string.connect_guide);
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }

    @Test
    public void refusedPermissionShowsConnectAgain() throws Exception {
        LaunchVPN launchVpn = nextLaunchVpn();
        waitForLabel(R.string.connecting_status);
        answerVpnPermission(launchVpn, false);
        waitForLabel(R.string.connect_guide);
    }

    @Test
    public void staleCredentialsGetANewProxyAndConnect() throws Exception {
        grantAndWaitForConnected();
        tapConnect();
        waitForLabel(R.string.connect_guide);
        String oldUsername = GomAccountManager.proxyUsername;
        // the account's credentials are renewed elsewhere, so the stored ones are refused
        HttpURLConnection other = (HttpURLConnection) new URL(FinalVariables.SERVER_ADDRESS + "/users/proxies?type=openvpn&service_token="
                + Uri.encode(GomAccountManager.serviceToken)).openConnection();
        assertEquals(200, other.getResponseCode());
        tapConnect();
        answerVpnPermission(nextLaunchVpn(), true);
        waitForToast(activity.getString(R.string.error_auth_failed));
        grantAndWaitForConnected();
        assertTrue(!oldUsername.equals(GomAccountManager.proxyUsername));
    }

    @Test
    public void noTunShowsTheDialog() throws Exception {
        TunShadow.tunAvailable = false;
        answerVpnPermission(nextLaunchVpn(), true);
        waitFor("the TUN dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString()
                .equals(activity.getString(R.string.cannot_open_tun)));
        assertEquals(activity.getString(R.string.connect_guide), text(R.id.tvConnectLabel));
    }

    @Test
    public void unreachableServerToastsNoNetwork() throws Exception {
        LaunchVPN launchVpn = nextLaunchVpn();
        ProfileManager.getInstance(activity).getProfileByName("GOM").mServerPort = "1";
        answerVpnPermission(launchVpn, true);
        waitForToast(activity.getString(R.string.error_contacting_server));
        waitForLabel(R.string.connect_guide);
    }

    @Test
    public void planExpiringWhileConnectedDisconnects() throws Exception {
        grantAndWaitForConnected();
        AccountServer.setCreditExpiry(GomAccountManager.email, System.currentTimeMillis() / 1000 - 60);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        GomAccountManager.planExpiry = past;
        waitFor("the VPN to stop", () -> "DISCONNECTED".equals(VpnStatus.getLastState()));
        waitForLabel(R.string.connect_guide);
    }
}
