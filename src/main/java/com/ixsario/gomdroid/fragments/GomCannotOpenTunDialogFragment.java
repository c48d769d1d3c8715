/*
 * Builds a message dialog about the TUN device with one OK button; its null listener only closes
 * the dialog.
 */
package com.ixsario.gomdroid.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.ixsario.gomdroid.R;

/**
 * Tells the user that the TUN device could not be opened and the device should be restarted.
 */
public class GomCannotOpenTunDialogFragment extends GomDialogFragment {

    /**
     * Stores no arguments, so a fragment recreated by the system needs none.
     */
    static GomCannotOpenTunDialogFragment newInstance() {
        return new GomCannotOpenTunDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.cannot_open_tun)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
