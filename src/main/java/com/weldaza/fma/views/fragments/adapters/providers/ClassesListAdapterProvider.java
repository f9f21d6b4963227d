/*
 * Pages through classes a week at a time into one ClassesArrayAdapter. startRequest begins at
 * midnight of the chosen day and replaces the list, while loadMore asks for the week after the
 * last one shown and appends it. requestPage works out the week's end and builds the request.
 * showPage sorts the answer by date and updates nextPageStart and hasMore, which loadMore reads.
 * Only one request is held; starting another cancels it.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.ClassesArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The classes of a tab's programs (GetClasses), a week at a time from the chosen day: startRequest
 * loads the first week, loadMore appends the next one. Workshops are left out unless the studio
 * shows them in the classes tab. An empty week ends the paging.
 */
public class ClassesListAdapterProvider extends AsyncListAdapterProvider<GetClassesResponse, ClassesArrayAdapter> {

    /**
     * A page spans this many calendar days, first and last included.
     */
    static final int DAYS_PER_PAGE = 7;

    private AsyncGetClassesRequest request;
    private Date nextPageStart;
    /**
     * False until a page arrives, and false again once a page comes back empty.
     */
    private boolean hasMore;

    @Override
    public void startRequest() {
        Calendar start = Calendar.getInstance();
        // getDateParam must be set before startRequest.
        start.setTime(getDateParam());
        CalendarHelper.setToMidnight(start);
        requestPage(start.getTime(), false);
    }

    /** @return false when there is nothing more to load (no page yet, or the last page was empty) */
    public boolean loadMore() {
        if (!hasMore || nextPageStart == null) {
            return false;
        }
        requestPage(nextPageStart, true);
        return true;
    }

    @Override
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void requestPage(Date start, final boolean append) {
        // Cancels any request still running before a new one replaces it in the field.
        cancelRequest();
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        // DAYS_PER_PAGE - 1 because the start counts as day one: a page from Monday midnight ends
        // on Sunday.
        end.add(Calendar.DATE, DAYS_PER_PAGE - 1);
        CalendarHelper.setToMaximumTimeOfDay(end);
        final Date pageEnd = end.getTime();

        GymSettings settings = CredentialsManager.getInstance().getGymSettings();
        // Without gym settings, workshops are kept.
        boolean excludeWorkshops = settings != null && !settings.getShowWorkshopsInClassesTab();
        // getMboTab must be set; its program ids go to the request unchanged.
        request = new AsyncGetClassesRequest(excludeWorkshops, false, start, pageEnd, getMboTab().getProgramIDs(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request = null;
                        notifyError(error.getMessage());
                    }
                }, new Response.Listener<GetClassesResponse>() {
                    @Override
                    public void onResponse(GetClassesResponse response) {
                        request = null;
                        // pageEnd is captured per request, so each answer advances paging from its
                        // own week.
                        showPage(response.getClasses(), append, pageEnd);
                    }
                });
        request.execute();
    }

    private void showPage(List<ClassData> classes, boolean append, Date pageEnd) {
        // No context means the screen is paused. The answer is dropped and the paging state stays
        // as it was.
        if (getContext() == null) {
            return;
        }
        // Sorts a copy, so the response's own list is not reordered.
        List<ClassData> sorted = new ArrayList<>(classes);
        Collections.sort(sorted, GetClassesResponse.getClassDataComparatorByDate());
        if (adapter == null) {
            // Created on the first answer unless the screen handed one in with setAdapter.
            adapter = new ClassesArrayAdapter(getContext(), CredentialsManager.getInstance().getGymSettings());
        }
        if (!append) {
            // A fresh start replaces the list; loadMore pages append to it.
            adapter.clear();
        }
        adapter.addAll(sorted);
        // The next page starts one millisecond after this one ends.
        nextPageStart = new Date(pageEnd.getTime() + 1);
        // An empty week stops loadMore, even if later weeks have classes.
        hasMore = !sorted.isEmpty();
        notifySuccess();
    }

    @Override
    public Fragment getFragmentFromListPosition(ListView listView, int position) {
        // Positions before a load or out of range give null.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        return NavigationActivityHelper.getClassDetailFragment(adapter.getItem(position));
    }

    @Override
    public Fragment getFragmentFromListPosition(ExpandableListView listView, int groupPosition, int childPosition) {
        // This list is flat, so the expandable form has nothing to open.
        return null;
    }
}
