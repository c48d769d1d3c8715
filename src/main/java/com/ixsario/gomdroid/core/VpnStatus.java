/*
 * Publishes VPN state changes to registered listeners. updateStateString stores the state at once,
 * so getLastState sees it immediately, then posts the delivery to the main looper. There a copy of
 * the listener list is taken under the class lock, so listeners may add or remove themselves
 * during the call.
 */
package com.ixsario.gomdroid.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Carries the VPN's state from LaunchVPN and OpenVPNService to every listener. The last state
 * is kept at once; the listeners are called on the main thread.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NONETWORK,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    /**
     * Guarded by the class lock and only iterated through a copy.
     */
    private static final ArrayList<StateListener> stateListeners = new ArrayList<StateListener>();
    /**
     * Holds NOPROCESS until the first update; volatile, so a read on any thread sees the latest
     * write.
     */
    private static volatile String mLaststate = "NOPROCESS";

    public static String getLastState() {
        return mLaststate;
    }

    public static synchronized void addStateListener(StateListener listener) {
        // Adding the same listener twice keeps a single entry, so each listener hears every state
        // only once.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(final String state, final String msg, final int resId,
                                         final ConnectionStatus level) {
        mLaststate = state;
        // Deliveries keep their posting order, because the one main looper runs them in sequence.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<StateListener> listeners;
                synchronized (VpnStatus.class) {
                    listeners = new ArrayList<StateListener>(stateListeners);
                }
                for (StateListener listener : listeners) {
                    listener.updateState(state, msg, resId, level);
                }
            }
        });
    }
}
