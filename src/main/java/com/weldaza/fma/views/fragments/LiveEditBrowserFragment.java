/*
 * Opens a live-edit schedule page in BrowserFragment's web view, built from a GymLiveEdit and
 * class, schedule and client ids passed as arguments. processArguments picks one of two URL
 * templates and fills it with the ids. It stores the result under ARGUMENT_URL and loads it, or
 * pops the fragment when neither template is set.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;

import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.util.StringUtil;

/**
 * Manages Live Edit browser
 */
public class LiveEditBrowserFragment extends BrowserFragment {

    /**
     * Class and schedule ids are stored as ints and the client id as a string; processArguments
     * reads them back with the same keys.
     */
    public static FMAFragment getFragment(GymLiveEdit liveEdit, int classID, int classScheduleID, String clientID) {
        FMAFragment fragment = new LiveEditBrowserFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_LIVE_EDIT, liveEdit);
        args.putInt(ARGUMENT_CLASS_ID, classID);
        args.putInt(ARGUMENT_CLASS_SCHEDULE_ID, classScheduleID);
        args.putString(ARGUMENT_CLIENT_ID, clientID);
        fragment.setArguments(args);
        return fragment;
    }

    public static final String ARGUMENT_LIVE_EDIT = "LiveEditBrowserFragment.ARGUMENT_LIVE_EDIT";
    public static final String ARGUMENT_CLASS_ID = "LiveEditBrowserFragment.ARGUMENT_CLASS_ID";
    public static final String ARGUMENT_CLASS_SCHEDULE_ID = "LiveEditBrowserFragment.ARGUMENT_CLASS_SCHEDULE_ID";
    public static final String ARGUMENT_CLIENT_ID = "LiveEditBrowserFragment.ARGUMENT_CLIENT_ID";

    @Override
    protected void processArguments(Bundle arguments) {
        // Without a live-edit entry the arguments are ignored and nothing is loaded.
        if (arguments != null && arguments.containsKey(ARGUMENT_LIVE_EDIT)) {
            final GymLiveEdit liveEdit = (GymLiveEdit) arguments.getSerializable(ARGUMENT_LIVE_EDIT);
            final int classID = arguments.getInt(ARGUMENT_CLASS_ID);
            final int classScheduleID = arguments.getInt(ARGUMENT_CLASS_SCHEDULE_ID);
            final String clientID = arguments.getString(ARGUMENT_CLIENT_ID);

            String redirectURL = null;
            if (liveEdit != null && !StringUtil.isEmpty(liveEdit.getScheduleDirectURL())) {
                // The direct template is filled positionally in the order schedule id, class id,
                // client id. For example, "a%d-b%d-c%s" with 55, 7 and "x" gives "a55-b7-cx".
                redirectURL = String.format(liveEdit.getScheduleDirectURL(), classScheduleID, classID, clientID);
            } else if (liveEdit != null && !StringUtil.isEmpty(liveEdit.getScheduleURL())) {
                // The fallback template receives only the class id.
                redirectURL = String.format(liveEdit.getScheduleURL(), classID);
            }

            // With no usable URL there is nothing to show, so the fragment removes itself instead
            // of leaving an empty browser. The URL is kept as the argument the external-link
            // button opens.
            if (redirectURL != null) {
                arguments.putString(ARGUMENT_URL, redirectURL);
                getWebView().loadUrl(redirectURL);
            } else {
                popFragment();
            }
        }
    }

}
