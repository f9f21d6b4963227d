package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.weldaza.fma.R;
import com.galrelor.data.services.http.services.MbDataService;

/**
 * Base activity: a toolbar as the support action bar above a container, and a stack of
 * fragments. Subclasses inflate their layout into {@link #getContainer()}; fragments go into the
 * view with id fragment_content when that layout has one, else into the container itself. The
 * root fragment is not on the back stack, so Back pops the pushed fragments and then finishes.
 */
public class FMAActivity extends AppCompatActivity {

    private static final String ROOT_TAG = "ROOT";

    private ViewGroup container;
    private int fragmentResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fma);
        // The toolbar must be in activity_fma; subclasses only add content into the container.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        container = (ViewGroup) findViewById(R.id.container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the service points at this activity only while it is in the
        // foreground.
        MbDataService.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MbDataService.removeIfCurrentContext(this);
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected int getFragmentContainerId() {
        // Checked on every call, so it follows whatever layout the subclass has inflated by then.
        return findViewById(R.id.fragment_content) != null ? R.id.fragment_content : R.id.container;
    }

    /**
     * Clears the stack and makes a new instance of the named fragment class the root.
     */
    public void switchFragment(String fragmentClassName) {
        switchFragment(Fragment.instantiate(this, fragmentClassName));
    }

    /**
     * Clears the stack and makes the fragment the root.
     */
    public void switchFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops every pushed entry so the new root sits alone; the root isn't on the back stack, so
        // Back then finishes.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(getFragmentContainerId(), fragment, ROOT_TAG)
                .commit();
    }

    public void addFragmentToStack(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The tag comes from the stack depth: the first pushed fragment is "fragment0", the next
        // "fragment1". It also names the back stack entry.
        String tag = "fragment" + fm.getBackStackEntryCount();
        fm.beginTransaction()
                .replace(getFragmentContainerId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void popFragmentStack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Pops the top fragment and leaves the result for the one below, which reads it with
     * {@link #getFragmentResult()}.
     */
    public void popFragmentStack(int result) {
        // Set before the pop so the fragment below can read it when shown; it stays until
        // overwritten.
        fragmentResult = result;
        popFragmentStack();
    }

    public void popFragmentStackToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping the first entry inclusively removes every pushed fragment and leaves the
            // root; an empty stack needs nothing.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Replaces the top fragment: Back from the new one skips the popped one.
     */
    public void popFragmentAndToStack(Fragment fragment) {
        // The pop is only queued, so the new tag counts the old depth: with two entries the
        // replacement is "fragment2" though it ends as the second entry.
        popFragmentStack();
        addFragmentToStack(fragment);
    }

    public int getFragmentResult() {
        return fragmentResult;
    }

    public void setFragmentResult(int fragmentResult) {
        this.fragmentResult = fragmentResult;
    }
}
