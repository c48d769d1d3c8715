/*
 * Gives every app dialog a way to close that dismisses the underlying Dialog directly instead of
 * committing a transaction.
 */
package com.ixsario.gomdroid.fragments;

import android.support.v4.app.DialogFragment;

/**
 * The app's dialogs; the support library's DialogFragment here has no dismissAllowingStateLoss.
 */
public class GomDialogFragment extends DialogFragment {

    /**
     * Closing the dialog makes DialogFragment.onDismiss remove the fragment, allowing state loss.
     */
    public void dismissAllowingStateLoss() {
        // Before onCreateDialog has run there is no dialog, and the call does nothing.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }
}
