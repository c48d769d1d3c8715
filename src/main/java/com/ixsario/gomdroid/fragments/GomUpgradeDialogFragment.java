/*
 * Shows a dialog that advertises the monthly subscription price and starts the purchase. The price
 * comes from FinalVariables.MONTHLY_SUBSCRIPTION_PRICE and is styled with colour, size, bold and a
 * Lato typeface before the resource text is appended. The purchase button asks GomMainActivity's
 * billingService for a buy intent for the "com.ixsario.gomdroid.monthly" subscription. It launches
 * that intent so the result returns to the activity under SUBSCRIBE_MONTHLY, then dismisses
 * itself. GomSettingFragment creates and shows it under the tag "dialog".
 */
package com.ixsario.gomdroid.fragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.ixsario.gomdroid.CustomTextView;
import com.ixsario.gomdroid.CustomTypefaceSpan;
import com.ixsario.gomdroid.R;
import com.ixsario.gomdroid.activities.GomMainActivity;
import com.ixsario.gomdroid.utils.rest.FinalVariables;

import org.jetbrains.annotations.NotNull;

public class GomUpgradeDialogFragment extends GomDialogFragment {

    static GomUpgradeDialogFragment newInstance() {
        return new GomUpgradeDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gom_upgrade_dialog, container, false);
        final CustomTextView tv = (CustomTextView) v.findViewById(R.id.tvPrice);

        // Without an activity the view is returned with no price text and no purchase handler.
        if (this.getActivity() != null) {
            // styling price tv
            Spannable price = new SpannableString(FinalVariables.MONTHLY_SUBSCRIPTION_PRICE);
            // bright blue
            price.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.price_blue)),
                    0,
                    price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // All four spans cover exactly the price string, from 0 to its length.
            price.setSpan(
                    new RelativeSizeSpan(2.5f),
                    0,
                    price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // making the price bold
            price.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // The typeface is loaded from assets on every onCreateView, from "fonts/" plus a file
            // name held in a string resource.
            Typeface boldLato = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/" + getString(R.string.font_lato_bold));
            price.setSpan(
                    new CustomTypefaceSpan(null, boldLato),
                    0,
                    price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // apply the spans
            tv.setText(price);
            // add the rest of the text
            tv.append(getString(R.string.price));

            Button btnPurchase = (Button) v.findViewById(R.id.btnPurchase);
            btnPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the returned bundle has no BUY_INTENT, pendingIntent is null and
                    // getIntentSender throws a NullPointerException. That exception is caught and
                    // printed, dismiss is skipped, and the dialog stays open.
                    try {
                        // request a buy intent for the monthly subscription from the billing service
                        PendingIntent pendingIntent = ((GomMainActivity) getActivity()).billingService.getBuyIntent(3, getActivity().getPackageName(),
                                "com.ixsario.gomdroid.monthly", "subs", "randompayload").getParcelable("BUY_INTENT");
                        // billing will prompt you to complete your payment
                        // if it is a success, we will receive a callback to onActivityResult
                        getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                FinalVariables.ACT_INTENT_CODE.SUBSCRIBE_MONTHLY,
                                new Intent(), 0, 0, 0);
                        // hide this dialog
                        GomUpgradeDialogFragment.this.dismiss();
                    } catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return v;
    }

    @Override
    public
    @NotNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so the title
        // bar is removed here, right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
