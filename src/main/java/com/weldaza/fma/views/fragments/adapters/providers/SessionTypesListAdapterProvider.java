/*
 * Loads session types for a tab's programs into a SessionTypesSectionAdapter. When one is picked
 * in an expandable list, it builds the screen of bookable times for that type, starting from the
 * chosen day. Only one request is held, and each answer replaces the list.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.views.fragments.ScheduleBookableItemsFragment;
import com.weldaza.fma.views.fragments.adapters.SessionTypesSectionAdapter;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.api.xml.AsyncGetSessionTypesRequest;

import java.util.ArrayList;

/**
 * The session types (kinds of appointment) of a tab's programs, grouped by program; a session type
 * opens its bookable times from the chosen day.
 */
public class SessionTypesListAdapterProvider extends AsyncListAdapterProvider<GetSessionTypesResponse, SessionTypesSectionAdapter> {

    /** Lines of description shown under each session type. */
    private static final int DESCRIPTION_LINES = 2;

    private AsyncGetSessionTypesRequest request;

    @Override
    public void startRequest() {
        cancelRequest();
        // With no tab, null program ids go to the request.
        request = new AsyncGetSessionTypesRequest(getMboTab() != null ? getMboTab().getProgramIDs() : null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request = null;
                        notifyError(error.getMessage());
                    }
                }, new Response.Listener<GetSessionTypesResponse>() {
                    @Override
                    public void onResponse(GetSessionTypesResponse response) {
                        request = null;
                        // The screen is paused: the answer is dropped and no one is told.
                        if (getContext() == null) {
                            return;
                        }
                        if (adapter == null) {
                            // Starts empty; the answer is added just below.
                            adapter = new SessionTypesSectionAdapter(getContext(), new ArrayList<SessionType>(), DESCRIPTION_LINES);
                        }
                        // Clear followed by addAll replaces the list on each refresh instead of
                        // appending to it.
                        adapter.clear();
                        adapter.addAll(response.getSessionTypes());
                        notifySuccess();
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

    @Override
    public Fragment getFragmentFromListPosition(ListView listView, int position) {
        // The flat form opens nothing; only the expandable form maps a row to a screen.
        return null;
    }

    @Override
    public Fragment getFragmentFromListPosition(ExpandableListView listView, int groupPosition, int childPosition) {
        if (adapter == null) {
            return null;
        }
        // Passes the date param so the times start from the day the tab shows. Only a missing
        // adapter is checked before reading the child.
        return ScheduleBookableItemsFragment.newInstance(adapter.getChild(groupPosition, childPosition), getDateParam());
    }
}
