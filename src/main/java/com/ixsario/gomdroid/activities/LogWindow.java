/*
 * Finishes itself as soon as it is created, so launching it shows nothing. Menu selections go
 * straight to the default handling.
 */
package com.ixsario.gomdroid.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class LogWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
