package com.weldaza.fma.views;

/**
 * The main screen.
 */
public class MainNavigationActivity extends FMAActivity {
}
