/*
 * Tests record purchases into two parallel static lists, which the binder's getPurchases copies
 * while holding the class lock, and getBuyIntent offers only the MONTHLY subscription.
 */
package stubs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * STAND-IN for the Play Store's billing service. It answers unpaid: it owns nothing, and gives a
 * buy intent for the product it knows. Only a test's own call to recordPurchase records a
 * purchase. Nothing in the app creates or binds it: a test registers it for the billing BIND
 * intent, as the phone's Play Store would.
 */
public class BillingService extends Service {
    public static final String MONTHLY = "com.ixsario.gomdroid.monthly";
    private static final ArrayList<String> ownedSkus = new ArrayList<>();
    private static final ArrayList<String> ownedPurchaseData = new ArrayList<>();

    /**
     * Records a purchase of sku, as the Play Store does once the user has paid, and gives the
     * purchase data JSON that it would hand back.
     */
    public static synchronized String recordPurchase(String sku) throws JSONException {
        String data = new JSONObject()
                .put("productId", sku)
                .put("purchaseToken", "purchase." + UUID.randomUUID())
                .put("purchaseTime", System.currentTimeMillis()).toString();
        ownedSkus.add(sku);
        ownedPurchaseData.add(data);
        return data;
    }

    /**
     * Whether a recorded purchase carries this token; the account server stand-in asks this in
     * place of Google's purchase check.
     */
    public static synchronized boolean isRecordedToken(String purchaseToken) throws JSONException {
        for (String data : ownedPurchaseData) {
            if (new JSONObject(data).getString("purchaseToken").equals(purchaseToken)) return true;
        }
        return false;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle bundle = new Bundle();
            if (!MONTHLY.equals(sku) || !"subs".equals(type)) {
                bundle.putInt("RESPONSE_CODE", 4);
                return bundle;
            }
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0,
                    purchase, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            Bundle bundle = new Bundle();
            // This ignores type and continuationToken, returns every recorded purchase at once and
            // gives no INAPP_DATA_SIGNATURE_LIST, whereas the Play Store's service filters by
            // type, pages with a continuation token and signs each purchase.
            synchronized (BillingService.class) {
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchaseData));
            }
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
