/*
 * Holds one connection's settings as public fields and renders them as OpenVPN client config text.
 * getConfigFile always writes client, dev tun, remote and proto, then adds each optional directive
 * only when its field is set, so null strings and false flags leave their lines out. The UUID is
 * fixed at construction and is the key that ProfileManager and the services use to find and save
 * the profile.
 */
package com.ixsario.gomdroid;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN connection's settings, saved by ProfileManager and turned into an OpenVPN client
 * config by getConfigFile.
 */
public class VpnProfile implements Serializable {
    /**
     * Pinned, so saved profiles still deserialize after changes that keep the serialized form
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Marks a CA, certificate or key that is held inline instead of in a file.
     */
    public static final String INLINE_TAG = "[[INLINE]]";

    /**
     * Assigned only in the constructor and exposed without a setter, so a profile keeps the same
     * UUID across saves and loads.
     */
    private UUID mUuid;
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mPKCS12Password;
    public String mCipher;
    public String mAuth;
    public String mConnectRetry;
    public String mConnectRetryMax;
    public String mVerb;
    public String mDNS1;
    public String mDNS2;
    public String mCustomConfigOptions;
    public String mCustomRoutes;
    public String mExcludedRoutes;
    public String mExcludedRoutesv6;
    public int mAuthenticationType;
    public int mX509AuthType;
    public boolean mUseUdp;
    public boolean mPersistTun;
    public boolean mNobind;
    public boolean mAllowLocalLAN;
    public boolean mCheckRemoteCN;
    public boolean mExpectTLSCert;
    public boolean mOverrideDNS;
    public boolean mRoutenopull;
    public boolean mUseCustomConfig;
    public boolean mUseFloat;
    public boolean mUseLzo;
    public boolean mUsePull;
    public boolean mUseRandomHostname;
    public boolean mUseTLSAuth;
    public boolean mUseDefaultRoute;
    public boolean mUseDefaultRoutev6;

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getConfigFile() {
        StringBuilder cfg = new StringBuilder();
        cfg.append("client\ndev tun\n");
        cfg.append("remote ").append(mServerName).append(' ').append(mServerPort).append('\n');
        // TCP is written as tcp-client, and UDP as plain udp.
        cfg.append("proto ").append(mUseUdp ? "udp" : "tcp-client").append('\n');
        if (mCipher != null) cfg.append("cipher ").append(mCipher).append('\n');
        if (mAuth != null) cfg.append("auth ").append(mAuth).append('\n');
        if (mNobind) cfg.append("nobind\n");
        if (mPersistTun) cfg.append("persist-tun\n");
        if (mUseFloat) cfg.append("float\n");
        if (mUseLzo) cfg.append("comp-lzo\n");
        if (mUsePull) cfg.append("pull\n");
        if (mConnectRetry != null) cfg.append("connect-retry ").append(mConnectRetry).append('\n');
        if (mConnectRetryMax != null) cfg.append("connect-retry-max ").append(mConnectRetryMax).append('\n');
        if (mVerb != null) cfg.append("verb ").append(mVerb).append('\n');
        // Only the directive is written here; OpenVPNService hands the username and password to
        // the engine separately.
        if (mUsername != null) cfg.append("auth-user-pass\n");
        // DNS lines are written when the user overrides DNS or when pull is off; with pull on and
        // no override, they are left out.
        if (mOverrideDNS || !mUsePull) {
            if (mDNS1 != null) cfg.append("dhcp-option DNS ").append(mDNS1).append('\n');
            if (mDNS2 != null) cfg.append("dhcp-option DNS ").append(mDNS2).append('\n');
        }
        appendCert(cfg, "ca", mCaFilename);
        appendCert(cfg, "cert", mClientCertFilename);
        appendCert(cfg, "key", mClientKeyFilename);
        // Custom options are appended last, after every generated directive and certificate block.
        if (mUseCustomConfig && mCustomConfigOptions != null) cfg.append(mCustomConfigOptions).append('\n');
        return cfg.toString();
    }

    /**
     * A value that starts with INLINE_TAG followed by a PEM block becomes <ca>, the trimmed PEM,
     * then </ca>; a plain path such as ca.crt becomes the line ca ca.crt; a null value writes
     * nothing.
     */
    private static void appendCert(StringBuilder cfg, String name, String value) {
        if (value == null) return;
        if (value.startsWith(INLINE_TAG)) {
            cfg.append('<').append(name).append(">\n").append(value.substring(INLINE_TAG.length()).trim())
                    .append("\n</").append(name).append(">\n");
        } else {
            cfg.append(name).append(' ').append(value).append('\n');
        }
    }
}
