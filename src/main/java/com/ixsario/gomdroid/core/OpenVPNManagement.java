/*
 * Lets callers stop the running VPN without depending on the service class.
 */
package com.ixsario.gomdroid.core;

/**
 * Controls the running VPN.
 */
public interface OpenVPNManagement {
    void stopVPN();
}
