package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * The logic behind a screen, driven by the screen's lifecycle; each hook does nothing unless a
 * subclass needs it.
 */
public abstract class ViewDomain {

    /**
     * savedInstanceState is null on a first start and holds the saved state when the screen is
     * recreated.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
