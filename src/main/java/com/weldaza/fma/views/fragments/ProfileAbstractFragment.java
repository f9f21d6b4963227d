package com.weldaza.fma.views.fragments;

/**
 * Base of the profile edit screens: each resume sets the screen up again, since their onPause
 * cancels what was in flight.
 */
public abstract class ProfileAbstractFragment extends FMAFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume() on every resume, so initialSetup must cope with being called
        // again.
        initialSetup();
    }

    protected abstract void initialSetup();
}
