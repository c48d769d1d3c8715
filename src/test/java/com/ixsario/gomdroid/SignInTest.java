/*
 * Covers sign-in. Connecting without an account leads through the dialog and the account chooser
 * to a trial and on to LaunchVPN, and the login button leads to the same dialog. A relaunch
 * reloads the saved account with its token, and corrupted saved preferences are read with the
 * unknown token replaced.
 */
package com.ixsario.gomdroid;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends GomTestBase {

    private void waitForPlanText(String expected) throws InterruptedException {
        waitFor("plan text " + expected, () -> text(R.id.plan).equals(expected));
    }

    @Test
    public void connectWithoutAccountSignsInAndShowsTheTrial() throws Exception {
        launch();
        tapConnect();
        signIn("ann@mail.example");
        // then the connection is toggled: the proxy is fetched and LaunchVPN started
        waitFor("LaunchVPN", () -> nextProfileIntent(shadowOf(activity)::getNextStartedActivity) != null);
        activity.findViewById(R.id.ibSetting).performClick();
        // AccountServer gives a new account TRIAL_SECONDS of credit, which is seven days.
        waitForPlanText("Trial - 7 day(s) remaining");
        assertEquals("ann@mail.example", text(R.id.userEmail));
        assertEquals(View.GONE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpgrade).getVisibility());
        String annToken = GomAccountManager.serviceToken;

        // after a restart the saved account is loaded and fetched again
        controller.pause().stop().destroy();
        // Static state survives the destroy, so the plan is cleared to make the wait below pass
        // only after the relaunched app has fetched the account again.
        GomAccountManager.plan = null;
        launch();
        assertEquals("ann@mail.example", GomAccountManager.email);
        waitFor("account details", () -> GomAccountManager.plan != null);
        // The same token shows that the saved one was reused rather than a fresh sign-in.
        assertEquals(annToken, GomAccountManager.serviceToken);
    }

    @Test
    public void loginButtonLeadsToTheSameDialogAndASecondEmailGetsItsOwnAccount() throws Exception {
        launch();
        activity.findViewById(R.id.ibSetting).performClick();
        activity.findViewById(R.id.btnLogin).performClick();
        signIn("bob@mail.example");
        String bobToken = GomAccountManager.serviceToken;
        waitForPlanText("Trial - 7 day(s) remaining");
        assertEquals("bob@mail.example", text(R.id.userEmail));
        assertTrue(bobToken != null);
    }

    @Test
    public void spoiledPreferencesAreReadAndTheUnknownServiceTokenIsReplaced() throws Exception {
        launch();
        // Writes saved values that the relaunch reads back, as checked below.
        GomAccountManager.spoilSharedPref(activity);
        controller.pause().stop().destroy();
        launch();
        assertEquals("test.user@mail.example", GomAccountManager.email);
        assertEquals("WTF", GomAccountManager.proxyHost);
        // AccountServer never issued "WTF" and answers it with 401, so a new token has to be
        // obtained before the plan can arrive.
        waitFor("a fresh service token", () -> !"WTF".equals(GomAccountManager.serviceToken));
        waitFor("the account's plan", () -> "Trial".equals(GomAccountManager.plan));
    }
}
