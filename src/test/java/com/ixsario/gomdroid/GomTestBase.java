/*
 * Base class for the Robolectric tests. It launches GomMainActivity through StartApp.launch, puts
 * back the static state that tests change, and takes the activity down after each test. Its
 * helpers play the user and the phone's system: tapping connect, answering the sign-in dialog, the
 * account chooser and the VPN permission prompt, and handing the start intent to OpenVPNService.
 * The app's work finishes on other threads and posts back, so waitFor pumps the main looper until
 * a condition holds.
 */
package com.ixsario.gomdroid;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches GomMainActivity through the start's launch, with fresh static state, and does the
 * phone's part of each flow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GomTestBase {
    /**
     * Set by launch and replaced on each relaunch. A test that destroys the activity itself sets
     * it to null, so closeActivity does not destroy it a second time.
     */
    protected ActivityController<GomMainActivity> controller;
    protected GomMainActivity activity;

    /**
     * Static fields outlive a test, so without this a previous test's VPN state or plan expiry
     * would leak into the next one.
     */
    @Before
    public void resetStaticState() throws Exception {
        setStatic(VpnStatus.class, "mLaststate", "NOPROCESS");
        GomAccountManager.planExpiry = null;
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            // Pause, stop and destroy run in the lifecycle's order, so the fragments' teardown
            // callbacks run.
            controller.pause().stop().destroy();
        }
    }

    protected void launch() throws Exception {
        controller = StartApp.launch();
        activity = controller.get();
    }

    /**
     * Passes null as the target, so only static fields work; private ones are opened first, and a
     * wrong name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each round, so a condition that already holds returns at
        // once without idling. Otherwise each 20 ms pause lets other threads progress, and the
        // idle then runs what they posted to the main thread.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void tapConnect() {
        View button = activity.findViewById(R.id.btnConnect);
        // A down and an up at (1,1) go through dispatchTouchEvent, so a touch listener on the
        // button sees them; on a clickable button the up posts the click, which runs when the
        // looper is idled.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static boolean dialogShowing(int messageRes) {
        Dialog dialog = latestDialog();
        // A missing dialog, one that is not an AlertDialog, or a hidden one gives false instead of
        // throwing.
        return dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage()
                .toString().equals(RuntimeEnvironment.getApplication().getString(messageRes));
    }

    protected static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast whose text equals the one already shown
        // satisfies the wait at once.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The LaunchVPN that the connect page started, created as the phone would. */
    protected LaunchVPN nextLaunchVpn() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor("LaunchVPN", () -> (started[0] = nextProfileIntent(shadowOf(activity)::getNextStartedActivity)) != null);
        return Robolectric.buildActivity(LaunchVPN.class, started[0]).setup().get();
    }

    protected static Intent nextProfileIntent(Supplier<Intent> next) {
        return nextStarted(next, intent -> intent.hasExtra(LaunchVPN.EXTRA_KEY));
    }

    /** The next started intent that is wanted, skipping the others. */
    protected static Intent nextStarted(Supplier<Intent> next, Predicate<Intent> wanted) {
        // Each get removes the intent from Robolectric's queue, so intents skipped here are gone
        // for later calls; null means the queue ran out without a match.
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    /** Answers LaunchVPN's permission prompt; granted, the phone starts OpenVPNService. */
    protected void answerVpnPermission(LaunchVPN launchVpn, boolean granted) {
        ShadowActivity.IntentForResult prompt = shadowOf(launchVpn).getNextStartedActivityForResult();
        shadowOf(launchVpn).receiveResult(prompt.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        assertTrue(launchVpn.isFinishing());
        if (granted) {
            // Robolectric does not run started services itself, so the intent LaunchVPN started is
            // passed by hand to the service that StartApp.launch created, with no flags and start
            // id 1.
            StartApp.vpnService.onStartCommand(nextProfileIntent(shadowOf(launchVpn)::getNextStartedService), 0, 1);
        }
    }

    /** Answers the sign-in dialog and the account chooser with this email, as the user and the phone do. */
    protected void signIn(String email) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is expected under request code 99; receiveResult finds it by its intent and
        // delivers the chosen email.
        assertEquals(99, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // The account details arrive over HTTP on another thread, so the wait ends only when the
        // plan and the matching email are both set.
        waitFor("the plan of " + email, () -> GomAccountManager.plan != null && email.equals(GomAccountManager.email));
    }
}
