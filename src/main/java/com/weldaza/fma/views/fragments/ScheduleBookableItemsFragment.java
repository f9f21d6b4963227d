/*
 * Requests the bookable times of one session type over seven days, starting at the day given in
 * the arguments, and lists them by start time. The request runs on resume only while no adapter is
 * set, and pause cancels it. So leaving mid-request reloads on return, while a list that has
 * loaded is kept. A tapped item pushes the appointment detail screen, which needs the host to be a
 * MainNavigationActivity.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.api.xml.AsyncGetBookableItemsRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.BookableItemsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The spans in which a session type can be booked (GetBookableItems), a week from the chosen day,
 * by day; a span opens the appointment detail, where its start time is picked.
 */
public class ScheduleBookableItemsFragment extends FMAListFragment {

    public static final String ARG_SESSION_TYPE = "ScheduleBookableItemsFragment.ARG_SESSION_TYPE";
    public static final String ARG_DATE = "ScheduleBookableItemsFragment.ARG_DATE";

    /**
     * Number of calendar days covered, counting the start day.
     */
    static final int DAYS = 7;

    private AsyncGetBookableItemsRequest request;

    public static ScheduleBookableItemsFragment newInstance(SessionType sessionType, Date from) {
        ScheduleBookableItemsFragment fragment = new ScheduleBookableItemsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION_TYPE, sessionType);
        // A null start date means now. The date is stored as epoch milliseconds and read back in
        // load.
        args.putLong(ARG_DATE, (from != null ? from : new Date()).getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ListFragment shows this text whenever the adapter is empty, including after a failed
        // request.
        setEmptyText(getString(R.string.appointment_no_bookable_times));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null adapter means results are already shown, for example after coming back from
        // the detail screen, so no new request is made.
        if (getListAdapter() == null) {
            load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void load() {
        SessionType sessionType = getArguments().getParcelable(ARG_SESSION_TYPE);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(getArguments().getLong(ARG_DATE));
        // Example: a start of Monday 15:30 becomes Monday 00:00. The end is six days later at the
        // last moment of that day, Sunday, so the range covers seven whole days.
        CalendarHelper.setToMidnight(start);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, DAYS - 1);
        CalendarHelper.setToMaximumTimeOfDay(end);
        request = new AsyncGetBookableItemsRequest(sessionType.getId(), start.getTime(), end.getTime(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request = null;
                        // An empty list is set so that the empty text replaces the loading state,
                        // and then the connection error dialog appears.
                        show(new ArrayList<ScheduleItem>());
                        getDialogHelper().showConnectionErrorDialog();
                    }
                }, new Response.Listener<GetBookableItemsResponse>() {
                    @Override
                    public void onResponse(GetBookableItemsResponse response) {
                        request = null;
                        // The items are copied before sorting so the response's own list is left
                        // unchanged. They are ordered by start time, earliest first.
                        List<ScheduleItem> items = new ArrayList<>(response.getScheduleItems());
                        Collections.sort(items, new Comparator<ScheduleItem>() {
                            @Override
                            public int compare(ScheduleItem a, ScheduleItem b) {
                                return a.getStartDateTime().compareTo(b.getStartDateTime());
                            }
                        });
                        show(items);
                    }
                });
        request.execute();
    }

    private void show(List<ScheduleItem> items) {
        // A callback can arrive after the fragment is detached. There is then no context for the
        // adapter, so nothing is shown.
        if (getActivity() != null) {
            setListAdapter(new BookableItemsAdapter(getActivity(), items));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The null check skips a row that has no item behind it.
        ScheduleItem item = (ScheduleItem) l.getItemAtPosition(position);
        if (item != null) {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(item, null));
        }
    }
}
