package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for Google sign-in: it issues a token for the account asked for, and remembers it so
 * that the account server stand-in can tell which account a token was issued for.
 */
public final class GoogleAuthUtil {
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account given");
        }
        // Unlike Google Play services, this makes the token up locally and ignores context and
        // scope.
        String token = "ya29." + UUID.randomUUID();
        issued.put(token, accountName);
        return token;
    }

    /**
     * The account that token was issued for, or null where it was never issued.
     */
    public static String accountOf(String token) {
        return token == null ? null : issued.get(token);
    }
}
