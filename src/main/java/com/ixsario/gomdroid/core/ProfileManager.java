/*
 * Keeps profiles in an in-memory map keyed by UUID string, loaded once on the first getInstance
 * from the files listed in the preferences. Changes stay in memory until callers persist them:
 * saveProfile writes one profile's file and saveProfileList writes the key set, and a profile
 * needs both to come back after a restart. The same preferences record which profile was last
 * connected.
 */
package com.ixsario.gomdroid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixsario.gomdroid.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the VPN profiles. Each profile is saved as a serialized file, and the list of their
 * UUIDs in the "VPNList" preferences, so saved profiles outlive the process.
 */
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String CONNECTED_KEY = "connectedProfile";

    /**
     * Created lazily under the class lock; the map itself has no synchronization.
     */
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Uses the application context, so every caller's context reaches the same preferences.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadProfiles(Context context) {
        // Each UUID names a private file, the UUID plus .vp; a missing or unreadable file is
        // logged and skipped, so that UUID stays absent from the map.
        for (String uuid : getPrefs(context).getStringSet(LIST_KEY, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(uuid, profile);
            } catch (IOException | ClassNotFoundException e) {
                Log.e("GOM5", "Cannot load VPN profile " + uuid, e);
            }
        }
    }

    /**
     * A linear scan of all profiles; when two share a name, whichever the HashMap yields first is
     * returned.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // Replaces any profile with the same UUID and writes nothing to storage.
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfileList(Context context) {
        // Copies the key set, so the stored set is separate from the map's live view; commit
        // writes synchronously.
        getPrefs(context).edit().putStringSet(LIST_KEY, new HashSet<String>(profiles.keySet())).commit();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Overwrites the profile's file with its serialized form; a failure is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUID().toString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e("GOM5", "Cannot save VPN profile " + profile.mName, e);
        }
    }

    /**
     * A null or unknown UUID gives null.
     */
    public static VpnProfile get(Context context, String profileUUID) {
        return getInstance(context).profiles.get(profileUUID);
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        getPrefs(context).edit().putString(CONNECTED_KEY, profile.getUUID().toString()).commit();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        getPrefs(context).edit().remove(CONNECTED_KEY).commit();
    }
}
