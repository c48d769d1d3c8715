/*
 * Runs as a one-shot activity: it looks up the profile whose UUID arrives in EXTRA_KEY, gets the
 * system's VPN consent if it is still missing, then starts OpenVPNService with the same UUID. Both
 * the consent-dialog path and the already-granted path end in onActivityResult, which finishes the
 * activity.
 */
package com.ixsario.gomdroid;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.ixsario.gomdroid.core.OpenVPNService;
import com.ixsario.gomdroid.core.ProfileManager;
import com.ixsario.gomdroid.core.VpnStatus;

/**
 * Asks the system for the VPN permission where it is still needed, then starts OpenVPNService
 * with the profile named by the shortcut extra, and finishes.
 */
public class LaunchVPN extends Activity {
    /**
     * Shared with OpenVPNService as the intent extra that carries the profile UUID string.
     */
    public static final String EXTRA_KEY = "com.ixsario.gomdroid.shortcutProfileUUID";
    /**
     * Routes the consent result back into onActivityResult; results with any other request code
     * are ignored and do not finish the activity.
     */
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown UUID gives null, and the activity closes without posting any VPN
        // state.
        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            finish();
            return;
        }

        // prepare returns null when this app already has VPN consent; otherwise it returns the
        // intent for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            // Calls the result handler directly, so both paths start the service and finish the
            // same way.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                Intent startVpn = new Intent(this, OpenVPNService.class);
                startVpn.putExtra(EXTRA_KEY, mSelectedProfile.getUUID().toString());
                startService(startVpn);
            } else {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0,
                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            finish();
        }
    }
}
