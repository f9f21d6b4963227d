/*
 * Base for list screens that mirrors FMAFragment. The application lookup, the dialog helper and
 * keyboard hiding all delegate to FMAFragment's static helpers.
 */
package com.weldaza.fma.views.fragments;

import android.support.v4.app.ListFragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;

/**
 * Base of the app's list screens, with the same helpers as {@link FMAFragment}.
 */
public class FMAListFragment extends ListFragment {

    private DialogHelper dialogHelper;

    public Application getFMAApplication() {
        return getActivity() != null ? (Application) getActivity().getApplication() : Application.getInstance();
    }

    public DialogHelper getDialogHelper() {
        // The helper is reassigned on every call so it follows the current activity.
        dialogHelper = FMAFragment.dialogHelperFor(getActivity(), dialogHelper);
        return dialogHelper;
    }

    protected void hideKeyboard() {
        FMAFragment.hideKeyboard(getActivity(), getView());
    }
}
