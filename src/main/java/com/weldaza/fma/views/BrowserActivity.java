/*
 * Shows one BrowserFragment for the URL in the EXTRA_URL intent extra, under a toolbar action bar
 * with a chevron Up indicator and a custom view slot. onCreate sets up the action bar and keeps
 * the FrameLayout "actionbar_extra" from its custom layout in actionBarCustomExtra. The
 * FMAActionBarCustomViewInterface methods then fill, clear, show or hide that slot for the
 * fragment. Both Back and Up close the activity instead of stepping through the fragment back
 * stack.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class BrowserActivity extends FMAActionBarActivity
        implements FMAActionBarCustomViewInterface {

    /**
     * Intent extra key holding the URL string; without it onCreate adds no fragment and the
     * content area stays empty.
     */
    public static final String EXTRA_URL = "BrowserActivity.EXTRA_URL";
    /**
     * Slot inside the custom action bar view that holds at most one child placed by
     * setActionBarCustomView; stays null when there is no support action bar, which every
     * interface method checks for.
     */
    private FrameLayout actionBarCustomExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_browser, getContainer());
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Bundle extras = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        View customActionBarView;
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // A Toolbar action bar takes no display options from the theme: the custom view slot
            // is shown only when enabled here.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeAsUpIndicator(
                    new IconDrawable(this, FontAwesomeIcons.fa_chevron_left)
                            .colorRes(R.color.navigationBarItems)
                            .actionBarSize());
            // Reuses a custom view already set on the action bar; only when there is none is the
            // app's layout set, so the findViewById below has a view to search.
            customActionBarView = actionBar.getCustomView();
            if (customActionBarView == null) {
                actionBar.setCustomView(R.layout.actionbar_custom_layout);
                customActionBarView = actionBar.getCustomView();
            }
            actionBarCustomExtra = (FrameLayout) customActionBarView.findViewById(R.id.actionbar_extra);

        }

        // getExtras returns null when the intent carries no extras, so both checks guard the
        // getString call.
        if (extras != null && extras.containsKey(EXTRA_URL)) {
            String external_url = extras.getString(EXTRA_URL);
            FMAFragment f = BrowserFragment.getFragment(external_url);
            addFragment(f);
        }
    }

    /**
     * Finishes the activity outright, so the entry that addFragment pushed on the back stack is
     * never popped on its own.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        switch (item.getItemId()) {
            // The Up arrow behaves like Back and closes the activity.
            case android.R.id.home:
                finish();
                itemHandled = true;
                break;
            default:
                itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    private void addFragment(FMAFragment fragment) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Back stack entry name is "ROOT" on an empty stack, otherwise "fragment" plus the current
        // entry count, e.g. "fragment1" with one entry; the fragment's own tag passed to replace
        // is "ROOT" either way.
        String fragmentTag = "ROOT";
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            fragmentTag = "fragment" + getSupportFragmentManager().getBackStackEntryCount();
        }

        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.fragment_content, fragment, "ROOT");

        ft.addToBackStack(fragmentTag);
        ft.commit();
    }

    @Override
    public View getActionBarCustomView() {
        return actionBarCustomExtra;
    }

    @Override
    public void setActionBarCustomView(View customView) {
        // Clearing the slot first keeps it to a single child; a null view just leaves it empty.
        if (actionBarCustomExtra != null) {
            actionBarCustomExtra.removeAllViews();
            if (customView != null) {
                actionBarCustomExtra.addView(customView,
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    public void setActionBarCustomView(int customViewResource) {
        // A resource id of 0 stands for no view and clears the slot. Inflating against the
        // container without attaching lets the layout's root attributes resolve before the view is
        // added with MATCH_PARENT params.
        if (customViewResource != 0) {
            View customActionBarView = getLayoutInflater().inflate(customViewResource, actionBarCustomExtra, false);
            setActionBarCustomView(customActionBarView);
        } else {
            setActionBarCustomView(null);
        }
    }

    @Override
    public void showActionBarCustomView() {
        // Only the child at index 0 is touched, which is the single view setActionBarCustomView
        // puts there; an empty or absent slot makes this a no-op.
        if (actionBarCustomExtra != null && actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideActionBarCustomView() {
        if (actionBarCustomExtra != null && actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.GONE);
        }
    }
}
