/*
 * Runs one VPN connection at a time: onStartCommand finds the profile, stops any previous engine,
 * writes the profile's config to android.conf in the cache directory and starts an OpenVpnEngine
 * on it. The engine calls onState for each state and openTun when it needs the interface. The
 * service maps states to ConnectionStatus levels and publishes them through VpnStatus. mEngine is
 * the current engine, and callbacks from any other engine are ignored; stopEngine, closeTun and
 * both callbacks share the object lock.
 */
package com.ixsario.gomdroid.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixsario.gomdroid.LaunchVPN;
import com.ixsario.gomdroid.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;

import stubs.OpenVpnEngine;

/**
 * Writes the profile's OpenVPN config, runs it on the engine, opens the tun once the engine is
 * connected and reports every state through VpnStatus.
 */
public class OpenVPNService extends VpnService implements OpenVPNManagement, OpenVpnEngine.Callback {
    /**
     * Only a bind intent with this action gets the local binder; any other bind gets VpnService's
     * own binder.
     */
    public static final String START_SERVICE = "com.ixsario.gomdroid.START_SERVICE";

    private final IBinder mBinder = new LocalBinder();
    private VpnProfile mProfile;
    private OpenVpnEngine mEngine;
    private ParcelFileDescriptor mTun;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, and an unknown UUID both
        // stop this start request.
        mProfile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (mProfile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Stops the previous engine and closes its tun before the new config overwrites the shared
        // file, so only one engine runs at a time.
        stopEngine();
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        // The same file name is used on every start, so only the latest config remains on disk.
        File config = new File(getCacheDir(), "android.conf");
        try (Writer writer = new FileWriter(config)) {
            writer.write(mProfile.getConfigFile());
        } catch (IOException e) {
            Log.e("GOM5", "Cannot write the VPN config", e);
            VpnStatus.updateStateString("NOPROCESS", e.getMessage(), 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        // Recorded before the engine starts, so it is saved even if the connection later fails.
        ProfileManager.setConnectedVpnProfile(this, mProfile);
        // The credentials go straight to the engine; the config itself only carries
        // auth-user-pass.
        mEngine = new OpenVpnEngine(config, mProfile.mUsername, mProfile.mPassword, this);
        mEngine.start();
        // START_STICKY lets the system restart the service; that restart brings a null intent,
        // which ends at the profile check above.
        return START_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    @Override
    public void stopVPN() {
        stopEngine();
        VpnStatus.updateStateString("DISCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /**
     * Does nothing when no engine or tun is held, so repeated stops have no further effect.
     */
    private synchronized void stopEngine() {
        if (mEngine != null) {
            mEngine.stop();
            mEngine = null;
        }
        closeTun();
    }

    private synchronized void closeTun() {
        if (mTun != null) {
            try {
                mTun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mTun = null;
        }
    }

    @Override
    public synchronized void onState(OpenVpnEngine engine, String state, String message) {
        if (engine != mEngine) {
            return; // an engine that was stopped or replaced
        }
        // Every state string that is not matched below is reported at the connecting level.
        VpnStatus.ConnectionStatus level = VpnStatus.ConnectionStatus.LEVEL_CONNECTING;
        if (state.equals("NONETWORK")) {
            level = VpnStatus.ConnectionStatus.LEVEL_NONETWORK;
        } else if (state.equals("AUTH_FAILED")) {
            level = VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED;
        } else if (state.equals("NOPROCESS")) {
            level = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
            // The engine has ended, so it is dropped and the tun is closed under the lock; later
            // callbacks from it then fail the identity check.
            stopEngine();
        }
        VpnStatus.updateStateString(state, message, 0, level);
    }

    @Override
    public synchronized boolean openTun(OpenVpnEngine engine, String address, int prefixLength) {
        if (engine != mEngine) {
            return false;
        }
        try {
            Builder builder = new Builder();
            builder.addAddress(InetAddress.getByName(address), prefixLength);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // The profile's DNS servers are added here whatever mOverrideDNS holds.
            if (mProfile.mDNS1 != null) builder.addDnsServer(InetAddress.getByName(mProfile.mDNS1));
            if (mProfile.mDNS2 != null) builder.addDnsServer(InetAddress.getByName(mProfile.mDNS2));
            // The session name is the profile name, which the system shows in its VPN settings.
            builder.setSession(mProfile.mName);
            // establish returns null when the app lacks VPN consent; an exception, such as an
            // unparsable address, also ends at the null check below.
            mTun = builder.establish();
        } catch (Exception e) {
            Log.e("GOM5", "Cannot open the tun", e);
            mTun = null;
        }
        if (mTun == null) {
            VpnStatus.updateStateString("CANNOT_OPEN_TUN", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return false;
        }
        // The tun address goes out as the message of the CONNECTED state.
        VpnStatus.updateStateString("CONNECTED", address, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the engine and the tun when the system destroys the service.
        stopEngine();
        super.onDestroy();
    }
}
