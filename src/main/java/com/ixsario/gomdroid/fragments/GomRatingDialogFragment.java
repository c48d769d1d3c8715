/*
 * Builds the rating prompt with two buttons. Rate records the skip flag through GomAccountManager
 * and opens the store listing for the running package. Later has a null listener, so it only
 * closes the dialog and leaves the prompt free to return.
 */
package com.ixsario.gomdroid.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixsario.gomdroid.GomAccountManager;
import com.ixsario.gomdroid.R;

/**
 * Asks the user to rate the app. Rate opens the store page and stops further prompts; Later
 * only closes the dialog.
 */
public class GomRatingDialogFragment extends GomDialogFragment {

    static GomRatingDialogFragment newInstance() {
        return new GomRatingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The skip flag is saved before the store is opened, so it stays set even
                        // if startActivity throws because nothing handles the market link.
                        GomAccountManager.setSkipRating(getActivity(), true);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create();
    }
}
