package com.weldaza.fma.views.fragments;

/**
 * Base of the profile list screens: each resume builds the list again, since their onPause drops
 * it and cancels what was in flight.
 */
public abstract class ProfileAbstractListFragment extends FMAListFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume() on every resume, so initialSetup must cope with being called
        // again.
        initialSetup();
    }

    protected abstract void initialSetup();
}
