/*
 * Tests the upgrade and purchase flow for a freshly signed-in trial account against AccountServer
 * and, where it is bound, BillingService. Each test signs in through the connect button, refuses
 * the VPN permission so no service starts, and opens the settings page. Purchase outcomes are then
 * fed straight into GomMainActivity.onActivityResult in the shape Play billing returns them. The
 * plan text, the toasts and GomAccountManager.plan change only after the app's calls to
 * AccountServer return, hence the waits.
 */
package com.ixsario.gomdroid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.core.VpnStatus;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Calendar;

import stubs.AccountServer;
import stubs.BillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends GomTestBase {

    /** Signs in on the trial, with the Play Store's billing service bound where billing is true. */
    private void signedInOnTrial(boolean billing) throws Exception {
        if (billing) {
            Application app = RuntimeEnvironment.getApplication();
            // The app gets this binder only when its bind intent matches this action and package;
            // when billing is false nothing is registered.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", BillingService.class.getName()),
                    Robolectric.setupService(BillingService.class).onBind(bind));
        }
        launch();
        tapConnect();
        // AccountServer starts once per JVM and keeps its accounts, so a unique email gives each
        // test a new trial account instead of one that a previous test upgraded.
        signIn("buyer" + System.nanoTime() + "@mail.example");
        answerVpnPermission(nextLaunchVpn(), false);
        activity.findViewById(R.id.ibSetting).performClick();
        waitFor("the trial", () -> text(R.id.plan).startsWith("Trial - "));
    }

    private DialogFragment upgradeDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Null once the dialog fragment is dismissed and the idle above has run its removal.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private void purchaseResult(int responseCode, String purchaseData) throws Exception {
        // Reached by reflection with setAccessible, since Activity declares onActivityResult
        // protected. The result code is always RESULT_OK, and the billing outcome travels in
        // RESPONSE_CODE.
        Method onActivityResult = GomMainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, FinalVariables.SUBSCRIBE_MONTHLY_INTENT_CODE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", purchaseData));
    }

    @Test
    public void upgradeShowsThePriceAndAPaidPurchaseActivatesTheMonthlyPlan() throws Exception {
        signedInOnTrial(true);
        activity.findViewById(R.id.btnUpgrade).performClick();
        TextView price = (TextView) upgradeDialog().getView().findViewById(R.id.tvPrice);
        assertEquals("$1.99" + activity.getString(R.string.price), price.getText().toString());
        // "$1.99" fills characters 0 to 5, so exactly one typeface span must cover it, while
        // characters 6 to 7, inside the R.string.price text, must carry none.
        assertEquals(1, ((Spanned) price.getText()).getSpans(0, 5, CustomTypefaceSpan.class).length);
        assertEquals(0, ((Spanned) price.getText()).getSpans(6, 7, CustomTypefaceSpan.class).length);

        upgradeDialog().getView().findViewById(R.id.btnPurchase).performClick();
        // The purchase was started as an IntentSender under request code 3, and by then the dialog
        // is gone.
        assertEquals(3, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertNull(upgradeDialog());

        // recordPurchase returns purchase data whose token BillingService recorded, which is the
        // only kind that AccountServer's subscriptions endpoint accepts.
        purchaseResult(FinalVariables.BILLING_RESPONSE_RESULT_OK, BillingService.recordPurchase(BillingService.MONTHLY));
        waitFor("the monthly plan", () -> text(R.id.plan).equals("Monthly"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void aTokenThatBillingNeverIssuedLeavesTheTrial() throws Exception {
        signedInOnTrial(true);
        // The token "forged" was never recorded, so AccountServer answers 400, and the toast joins
        // the server-error text and the invalid-token text with a space.
        purchaseResult(FinalVariables.BILLING_RESPONSE_RESULT_OK, "{\"productId\":\"com.ixsario.gomdroid.monthly\",\"purchaseToken\":\"forged\"}");
        waitForToast(activity.getString(R.string.error_server_interal) + " " + activity.getString(R.string.error_invalid_purchase_token));
        assertEquals("Trial", GomAccountManager.plan);
    }

    @Test
    public void billingErrorsShowTheirToastsAndAnOwnedPurchaseIsRedeemed() throws Exception {
        signedInOnTrial(true);
        // Each pair is a billing response code and its expected toast. The two codes sharing
        // error_billing_unavailable are not adjacent, so each wait sees a newer toast instead of
        // passing on the old one.
        int[][] codeAndToast = {
                {FinalVariables.BILLING_RESPONSE_RESULT_USER_CANCELED, R.string.error_billing_user_canceled},
                {FinalVariables.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, R.string.error_billing_unavailable},
                {FinalVariables.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, R.string.error_service_unavailable},
                {FinalVariables.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, R.string.error_billing_item_unavailable},
                {FinalVariables.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, R.string.error_billing_item_not_owned},
                {FinalVariables.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, R.string.error_billing_unavailable},
                {FinalVariables.BILLING_RESPONSE_RESULT_ERROR, R.string.error_billing_result_error}};
        for (int[] pair : codeAndToast) {
            purchaseResult(pair[0], null);
            waitForToast(activity.getString(pair[1]));
        }

        BillingService.recordPurchase(BillingService.MONTHLY); // bought on another device
        // Only the subscriptions endpoint sets the monthly plan, and only for a recorded token.
        // Reaching Monthly without purchase data in the result therefore shows that the app found
        // the owned purchase itself.
        purchaseResult(FinalVariables.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
        waitForToast(activity.getString(R.string.account_resynced));
        assertEquals("Monthly", GomAccountManager.plan);
    }

    @Test
    public void withoutBillingPurchaseLeavesTheDialogOpen() throws Exception {
        signedInOnTrial(false);
        activity.findViewById(R.id.btnUpgrade).performClick();
        upgradeDialog().getView().findViewById(R.id.btnPurchase).performClick();
        // With no billing binder the purchase cannot start, and the dialog must stay open.
        assertTrue(upgradeDialog().getDialog().isShowing());
    }

    @Test
    public void connectingWithAnExpiredPlanShowsTheUpgradeDialog() throws Exception {
        signedInOnTrial(false);
        // The expiry moves both on the server, in epoch seconds, and locally in planExpiry, so the
        // app's own check and a refetch both see an expired plan.
        AccountServer.setCreditExpiry(GomAccountManager.email, System.currentTimeMillis() / 1000 - 60);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        GomAccountManager.planExpiry = past;
        waitFor("the expired mark", () -> text(R.id.plan).equals("Trial (expired)"));
        waitFor("the stopped VPN", () -> "DISCONNECTED".equals(VpnStatus.getLastState()));
        activity.findViewById(R.id.ibConnect).performClick();
        tapConnect();
        // upgradeDialog throws NullPointerException if no dialog was shown; the price view marks
        // it as the upgrade dialog.
        assertTrue(upgradeDialog().getView().findViewById(R.id.tvPrice) != null);
    }
}
