/*
 * Shows the signed-in client's past attendance as a list, loading it on initial setup and again on
 * each swipe-to-refresh. Each load asks the schedule service for the last six months of visits,
 * drops future visits and late cancellations, and hands the result to a list adapter. The request
 * in progress is kept in one field, so starting a new load or pausing the fragment cancels it.
 * Both response listeners clear that field and stop the refresh spinner.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class ProfileMyAttendanceFragment extends ProfileAbstractListFragment {

  private CredentialsManager credentialsManager;
  private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
  /**
   * One list instance is reused: every successful response clears and refills it, and the adapter
   * is built on this same list.
   */
  private List<Visit> visits = new ArrayList<>();
  protected DialogHelper dialogHelper;
  protected SwipeRefreshLayout refreshLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    credentialsManager = getFMAApplication().getCredentialsManager();
    dialogHelper = new DialogHelper(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
    refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
    refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
        R.color.neutralAction, R.color.contactAction);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull-to-refresh reloads the whole six-month window for the current client ID.
        getAsyncGetClientScheduleRequest(credentialsManager.getClientId());
      }
    });

    TextView emptyView = (TextView)v.findViewById(android.R.id.empty);
    IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
        .colorRes(R.color.menuPrimaryText)
        .sizeDp(150);
    emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);
    return v;
  }

  @Override
  protected void initialSetup() {
    getAsyncGetClientScheduleRequest(credentialsManager.getClientId());
  }

  @Override
  public void onPause() {
    super.onPause();
    if (asyncGetVisitsRequest != null) {
      asyncGetVisitsRequest.cancel();
      asyncGetVisitsRequest = null;
    }
    // Both progress indicators are turned off here, so neither stays visible after the fragment
    // pauses with a request cancelled midway.
    refreshLayout.setRefreshing(false);
    dialogHelper.hideModalProgressDialog();
  }

  private void getAsyncGetClientScheduleRequest(String clientID) {
    if (asyncGetVisitsRequest != null) {
      asyncGetVisitsRequest.cancel();
    }
    // When the user pulled to refresh, the swipe spinner is already the progress indicator, so the
    // modal dialog is shown only for other loads.
    if (!refreshLayout.isRefreshing()) {
      dialogHelper.showModalProgressDialog();
    }

    // The window ends now and starts six months earlier at the same day and time, for example from
    // the 10th six months ago up to the 10th today.
    Calendar c = new GregorianCalendar();
    c.add(Calendar.MONTH, -6);
    Date fromDate = c.getTime();
    Date toDate = Calendar.getInstance().getTime();

    asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(clientID, fromDate, toDate, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        asyncGetVisitsRequest = null;
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
        refreshLayout.setRefreshing(false);
      }
    }, new Response.Listener<GetVisitsResponse>() {
      @Override
      public void onResponse(GetVisitsResponse response) {
        dialogHelper.hideModalProgressDialog();
        asyncGetVisitsRequest = null;
        // When the response is not a success, the current list and adapter stay as they were; only
        // the spinner is stopped below.
        if (response.isSuccess()) {
          visits.clear();
          List<Visit> filteredList = response.getVisits();
          filterList(filteredList);
          visits.addAll(filteredList);
          // Sorting with the date comparator and then reversing leaves the list in the opposite
          // order to that comparator.
          Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
          Collections.reverse(visits);
          boolean isInstructorAvailable = false;
          // Without gym info, both adapter flags stay false.
          if (credentialsManager.getGymInfo() != null) {
            isInstructorAvailable = credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable();
          }
          boolean hideWaitlistInfo = false;
          if (credentialsManager.getGymInfo() != null) {
            hideWaitlistInfo = credentialsManager.getGymInfo().getSettings().getHideWaitlistConfirmInfo();
          }

          setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits, isInstructorAvailable, hideWaitlistInfo));
        }
        refreshLayout.setRefreshing(false);
      }
    });
    asyncGetVisitsRequest.execute();
  }

  /**
   * Changes the given list in place. Removing through the iterator avoids a
   * ConcurrentModificationException while looping. A visit is removed when it lies after now or is
   * a late cancellation.
   */
  protected void filterList(List<Visit> list) {
    Iterator<Visit> it = list.iterator();
    while (it.hasNext()) {
      Visit visitData = it.next();
      //remove upcoming and late cancelled entries
      if (VisitsFilter.isAfterNow(visitData) || VisitsFilter.isLateCancel(visitData)) {
        it.remove();
      }
    }
  }
}
