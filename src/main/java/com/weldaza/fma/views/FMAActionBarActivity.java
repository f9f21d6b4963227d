package com.weldaza.fma.views;

import android.view.MenuItem;

/**
 * An {@link FMAActivity} whose action bar's Up button acts as Back.
 */
public class FMAActionBarActivity extends FMAActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like Back: it pops pushed fragments first and finishes only when none
        // are left.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
