/*
 * Shows the sign-in prompt; its only button dismisses the fragment, then runs the follow-up action
 * passed to newInstance.
 */
package com.ixsario.gomdroid.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixsario.gomdroid.R;

/**
 * Tells the user that a Google account is needed; its button closes the dialog and runs the
 * given Runnable.
 */
public class GomSignInDialogFragment extends GomDialogFragment {
    /**
     * Held in a plain field, not in fragment arguments; a fragment recreated by the system starts
     * with it null, and then the button only dismisses.
     */
    Runnable mThen;

    static GomSignInDialogFragment newInstance(Runnable then) {
        GomSignInDialogFragment dialog = new GomSignInDialogFragment();
        dialog.mThen = then;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sign_in_message)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed first, so the follow-up runs while the dialog is already
                        // closing.
                        dismiss();
                        if (mThen != null) {
                            mThen.run();
                        }
                    }
                })
                .create();
    }
}
