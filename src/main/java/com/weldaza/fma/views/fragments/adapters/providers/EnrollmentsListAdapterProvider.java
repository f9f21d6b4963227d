/*
 * Loads enrollments for a tab's programs into one EnrollmentsArrayAdapter. startRequest first
 * works out the tab's program ids minus the excluded ones and sends one request. On the answer,
 * show rebuilds the adapter, keeping only enrollments whose program is in that id list and that
 * are available or allowed to show anyway. The id list is captured per request and used by both
 * steps.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.EnrollmentsArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The enrollments of a tab's programs (GetEnrollments) that have not ended by the chosen day. The
 * programs excluded from the enrollments tab are left out, and so are the enrollments with no room
 * left unless the app is set to show them.
 */
public class EnrollmentsListAdapterProvider extends AsyncListAdapterProvider<GetEnrollmentsResponse, EnrollmentsArrayAdapter> {

    private AsyncGetEnrollmentsRequest request;

    @Override
    public void startRequest() {
        cancelRequest();
        // Captured as final so the answer is filtered against the ids this request was built from.
        final List<String> programIDs = getProgramIDs();
        // The call takes one program: with several, all are asked for and the tab's are kept.
        request = new AsyncGetEnrollmentsRequest(getDateParam(), programIDs.size() == 1 ? programIDs.get(0) : null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request = null;
                        notifyError(error.getMessage());
                    }
                }, new Response.Listener<GetEnrollmentsResponse>() {
                    @Override
                    public void onResponse(GetEnrollmentsResponse response) {
                        request = null;
                        show(response.getEnrollments(), programIDs);
                    }
                });
        request.execute();
    }

    @Override
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /** The tab's program ids without those excluded from the enrollments tab. */
    private List<String> getProgramIDs() {
        List<String> excluded = new ArrayList<>();
        // Excluded ids are trimmed, so spaces in the constant do not stop a match.
        for (String id : ApplicationConstants.CUSTOMIZATION_EXCLUDE_PROGRAM_IDS_ON_ENROLLMENT_TAB) {
            excluded.add(id.trim());
        }
        List<String> ids = new ArrayList<>();
        // A missing tab or id string gives an empty list.
        String tabIDs = getMboTab() != null ? getMboTab().getProgramIDs() : null;
        for (String id : tabIDs != null ? Arrays.asList(tabIDs.split(",")) : new ArrayList<String>()) {
            // Example: "12, 7,,30" with 7 excluded gives [12, 30]; the blank from the doubled
            // comma is skipped.
            if (!id.trim().isEmpty() && !excluded.contains(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private void show(List<ClassSchedule> enrollments, List<String> programIDs) {
        if (getContext() == null) {
            return;
        }
        // Created on the first answer unless one was handed in with setAdapter.
        if (adapter == null) {
            adapter = new EnrollmentsArrayAdapter(getContext());
        }
        // Each answer replaces the whole list.
        adapter.clear();
        for (ClassSchedule enrollment : enrollments) {
            Program program = enrollment.getClassDescription() != null ? enrollment.getClassDescription().getProgram() : null;
            // Program ids are compared as strings, so id 12 matches "12". An enrollment without a
            // class description or program is never shown, and with no ids left after exclusion
            // nothing is shown.
            boolean inTab = program != null && programIDs.contains(String.valueOf(program.getId()));
            // A null availability counts as available. Only an explicit false hides the
            // enrollment, and even then only when the customization flag is off.
            if (inTab && (ApplicationConstants.CUSTOMIZATIONS_SHOW_UNAVAILABLE_ENROLLMENTS
                    || !Boolean.FALSE.equals(enrollment.getIsAvailable()))) {
                adapter.add(enrollment);
            }
        }
        notifySuccess();
    }

    @Override
    public Fragment getFragmentFromListPosition(ListView listView, int position) {
        // Positions before a load or out of range give null.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        return NavigationActivityHelper.getEnrollmentDetailFragment(adapter.getItem(position), false);
    }

    @Override
    public Fragment getFragmentFromListPosition(ExpandableListView listView, int groupPosition, int childPosition) {
        // This list is flat, so the expandable form has nothing to open.
        return null;
    }
}
