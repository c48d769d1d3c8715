/*
 * Starts the app under Robolectric, both from its own main method and for the tests, which call
 * launch. launch starts AccountServer, publishes its API root in the gom.server.address property,
 * and creates OpenVPNService with its binder registered for the service's bind intent. It then
 * sets up GomMainActivity and runs what the activity posted. main runs Screen through JUnitCore,
 * which prints the screen's visible text through describe and writes a PNG of the decor view.
 */
package com.ixsario.gomdroid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.core.OpenVPNService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host: the account server stand-in runs on 127.0.0.1,
 * GomMainActivity is launched, what its screen shows is printed and a screenshot is saved to
 * target/screenshot.png. Robolectric does only the phone system's part.
 */
public class StartApp {
    /** The OpenVPNService that the phone's system runs for the app. */
    public static OpenVPNService vpnService;

    /**
     * Prints each failure's trace and exits with 1 if any test failed, otherwise with 0.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the stand-in servers, points the app at them, registers OpenVPNService's binder
     * for the connect page's bindService as the phone's system would, and launches the app.
     */
    public static ActivityController<GomMainActivity> launch() throws Exception {
        // Set before the activity is built. AccountServer starts only once, so every launch in the
        // JVM gets the same root.
        System.setProperty("gom.server.address", AccountServer.start());
        Application app = RuntimeEnvironment.getApplication();
        // Action START_SERVICE on OpenVPNService's component; it is meant to match the intent that
        // the connect page binds with.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Only onCreate runs here. onStartCommand is called later, by hand, when a test grants the
        // VPN permission.
        vpnService = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), vpnService.onBind(bind));
        ActivityController<GomMainActivity> controller = Robolectric.buildActivity(GomMainActivity.class).setup();
        // Runs the tasks the activity posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Every visible text, button and image button label on the screen, one a line.
     */
    public static String describe(View view) {
        // getGlobalVisibleRect is false for a view with no part on screen; such a view, or a
        // hidden one, is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Buttons extend TextView and are listed here; views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            text.append(view.getClass().getSimpleName()).append(": ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Goes depth first in child order, so the lines follow the order of the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Activity activity = launch().get();
            View screen = activity.getWindow().getDecorView();
            System.out.print(describe(screen));
            // The decor view has its size from setup's layout pass; createBitmap throws for a zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream fails if target does
            // not exist.
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
