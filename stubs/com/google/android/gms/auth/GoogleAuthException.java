package com.google.android.gms.auth;

/**
 * STAND-IN for Google sign-in's failure.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
