/*
 * Shows long toasts from any thread by posting them to the main looper, and gives the signed gap
 * between two Calendars in whole seconds.
 */
package com.ixsario.gomdroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Small helpers shared by the screens.
 */
public class GomUtils {

    /**
     * Callable from any thread; the toast is always shown on the main thread.
     */
    public static void showToast(final Context context, final String text) {
        // Each call makes a new Handler, and the toast runs later, after showToast has returned,
        // even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * a minus b, in whole seconds.
     */
    public static long secsDiff(Calendar a, Calendar b) {
        // Integer division truncates toward zero, so 2.9 s gives 2 and -2.9 s gives -2; a negative
        // result means a is earlier than b.
        return (a.getTimeInMillis() - b.getTimeInMillis()) / 1000;
    }
}
