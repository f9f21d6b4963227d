/*
 * Base fragment that gives screens the application object, a dialog helper tied to the current
 * activity, and keyboard hiding. The two static helpers are also called by FMAListFragment, so
 * plain screens and list screens behave the same.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;

/**
 * Base of the app's screens.
 */
public class FMAFragment extends Fragment {

    private DialogHelper dialogHelper;

    public Application getFMAApplication() {
        // When the fragment is detached, getActivity() returns null, so the application singleton
        // is used instead.
        return getActivity() != null ? (Application) getActivity().getApplication() : Application.getInstance();
    }

    /**
     * A helper on the current activity; after a detach the last one is kept so that its progress
     * dialog can still be hidden.
     */
    public DialogHelper getDialogHelper() {
        dialogHelper = FMAFragment.dialogHelperFor(getActivity(), dialogHelper);
        return dialogHelper;
    }

    protected void hideKeyboard() {
        FMAFragment.hideKeyboard(getActivity(), getView());
    }

    static DialogHelper dialogHelperFor(Activity activity, DialogHelper current) {
        // A new helper is built when there is none yet or when the fragment now sits in a
        // different activity. With a null activity, an existing helper is kept. If both are null,
        // the helper is built with a null activity.
        if (current == null || (activity != null && current.getActivity() != activity)) {
            return new DialogHelper(activity);
        }
        return current;
    }

    static void hideKeyboard(Activity activity, View fragmentView) {
        if (activity == null) {
            return;
        }
        // The focused view is preferred, because the soft keyboard belongs to its window. The
        // fragment's root view is the fallback.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : fragmentView;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
