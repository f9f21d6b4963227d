/*
 * Shows the client's upcoming classes or their waitlist entries in one list, choosing between them
 * by the selected menu button ID. A load runs as a chain. First a schedule request covers now to
 * three months ahead, and its visits are filtered to future classes and sorted. Then a waitlist
 * request runs, and only after it finishes is the adapter set. Waitlist entries at position 0 are
 * folded into the matching visits before display. Tapping a row, or a check-in visit passed in the
 * arguments, fetches that class's details and pushes a class detail screen. Each request has its
 * own field, cancelled when replaced and on pause. Both lists and the menu selection survive
 * through the saved instance state.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyWaitlistAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class ProfileMyClassesFragment extends ProfileAbstractListFragment {

    /**
     * Bundle keys for the two lists and the menu selection, written in onSaveInstanceState and
     * read back in onCreateView.
     */
    private static final String SAVED_LIST = "ProfileMyClassesFragment.SAVED_LIST";
    private static final String SAVED_WAITLIST_LIST = "ProfileMyClassesFragment.SAVED_WAITLIST_LIST";
    private static final String SAVED_MENU_ID = "ProfileMyClassesFragment.SAVED_MENU_ID";

    private CredentialsManager credentialsManager;
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    private ArrayList<Visit> visits = new ArrayList<Visit>();
    private ArrayList<WaitlistEntry> waitlistVisits = new ArrayList<WaitlistEntry>();
    protected DialogHelper dialogHelper;
    protected SwipeRefreshLayout refreshLayout;
    private AsyncGetClassesRequest asyncGetClassesRequest;
    private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;

    /**
     * Decides which list the adapter shows, which type clicked rows are cast to, and whether a
     * class detail gets a waitlist entry attached. In this class it is set in onCreate and
     * restored from saved state.
     */
    protected int selectedMenuButtonID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
        selectedMenuButtonID = R.id.menu_classes;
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
                refreshData();
            }
        });
        // The saved lists replace the field instances. The casts hold because onSaveInstanceState
        // stores these same ArrayList fields.
        if (savedInstanceState != null) {
            visits = (ArrayList<Visit>) savedInstanceState.get(SAVED_LIST);
            waitlistVisits = (ArrayList<WaitlistEntry>) savedInstanceState.get(SAVED_WAITLIST_LIST);
            selectedMenuButtonID = savedInstanceState.getInt(SAVED_MENU_ID);
        }

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyMessage());
        IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        // The check-in visit is removed from the arguments after it is read, so recreating the
        // view does not open that visit a second time.
        Bundle args = getArguments();
        if (args != null) {
            Object data = args.get(NotificationFactory.EXTRA_VISIT_CHECK_IN);
            if (data != null) {
                Visit checkinVisit = (Visit) data;
                args.remove(NotificationFactory.EXTRA_VISIT_CHECK_IN);
                openVisit(checkinVisit);
            }
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving as Serializable needs every Visit and WaitlistEntry element to be serializable.
        outState.putSerializable(SAVED_LIST, visits);
        outState.putSerializable(SAVED_WAITLIST_LIST, waitlistVisits);
        outState.putInt(SAVED_MENU_ID, selectedMenuButtonID);
    }

    @Override
    protected void initialSetup() {
        refreshData();
    }


    @Override
    public void onPause() {
        super.onPause();
        // All three requests are cancelled and cleared, so none of them can start a follow-up step
        // from a paused fragment.
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
            asyncGetWaitlistEntriesRequest = null;
        }

        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();

    }

    /**
     * No reload starts while a class detail lookup is still pending.
     */
    protected void refreshData() {
        if (asyncGetClassesRequest == null) {
            getAsyncGetVisitsRequest();
        }
    }

    protected void getAsyncGetVisitsRequest() {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }

        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }

        // The window runs from now to the same moment three months ahead.
        Date fromDate = Calendar.getInstance().getTime();
        Calendar c = new GregorianCalendar();
        c.add(Calendar.MONTH, 3);
        Date toDate = c.getTime();

        asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(credentialsManager.getClientId(), fromDate, toDate, new Response.ErrorListener() {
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
                asyncGetVisitsRequest = null;
                // On success the modal dialog stays up, because the waitlist step that follows
                // hides it and sets the adapter.
                if (response.isSuccess()) {
                    visits.clear();
                    List<Visit> filteredList = response.getVisits();
                    filterList(filteredList);
                    visits.addAll(filteredList);
                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                    getAsyncGetWaitlistEntriesRequest();
                } else {
                    // On a failed response the chain stops here, so both progress indicators are
                    // cleared in this branch.
                    dialogHelper.hideModalProgressDialog();
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        asyncGetVisitsRequest.execute();
    }

    /**
     * Changes the list in place, keeping a visit only if it is a class and does not lie before
     * now.
     */
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visitData = it.next();
            //keep only classes that are not in the past
            if (!VisitsFilter.isClass(visitData) || VisitsFilter.isBeforeNow(visitData)) {
                it.remove();
            }
        }
    }

    /**
     * Builds the classes adapter. Both settings flags default to false when no gym info is
     * available.
     */
    private void updateListWithVisits(ArrayList<Visit> visits) {

        boolean isInstructorAvailable = false;
        boolean hideWaitlistInfo = false;
        GymInfo gymInfo = credentialsManager.getGymInfo();
        if (gymInfo != null) {
            isInstructorAvailable = gymInfo.getSettings().isInstructorNameAvailable();
        }

        if (gymInfo != null) {
            hideWaitlistInfo = gymInfo.getSettings().getHideWaitlistConfirmInfo();
        }
        setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits, isInstructorAvailable, hideWaitlistInfo));
    }

    /**
     * Builds the waitlist adapter. The class duration flag is false when no gym info is available.
     */
    private void updateListWithWaitlists(ArrayList<WaitlistEntry> waitlistEntries) {
        boolean isClassDurationAvailable = false;
        GymInfo gymInfo = credentialsManager.getGymInfo();
        if (gymInfo != null) {
            isClassDurationAvailable = gymInfo.getSettings().isClassDurationAvailable();
        }
        setListAdapter(new ProfileMyWaitlistAdapter(getActivity(), waitlistEntries, isClassDurationAvailable));
    }




    /**
     * Fetches the class for the given ID and start date and opens a detail screen for the first
     * class returned. An empty result shows a server data error. The visitID is final because the
     * response listener captures it. When the lookup starts from a waitlist row, it carries the
     * waitlist entry's ID.
     */
    private void getAsyncGetClassesRequest(final Long visitID, Integer classID, Date fromDate) {
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
        }

        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }

        asyncGetClassesRequest = new AsyncGetClassesRequest(classID, fromDate, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        }, new Response.Listener<GetClassesResponse>() {
            @Override
            public void onResponse(GetClassesResponse response) {
                dialogHelper.hideModalProgressDialog();
                asyncGetClassesRequest = null;
                // A response that is not a success only hides the dialog above; no screen opens.
                if (response.isSuccess()) {
                    List<ClassData> classes = response.getClasses();
                    if (classes.size() > 0) {
                        ClassData classData = classes.get(0);
                        // From the waitlist tab, a new entry holding only the ID is attached to
                        // the class data, so the detail screen gets the waitlist entry's ID.
                        if (selectedMenuButtonID == R.id.menu_waitlists) {
                            WaitlistEntry waitlistEntry = new WaitlistEntry();
                            waitlistEntry.setID(visitID);
                            classData.setWaitlistEntry(waitlistEntry);
                        }

                        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(classData));
                    } else {
                        dialogHelper.showErrorDialog(new ApplicationException(getString(R.string.server_data_error)));
                    }
                }
            }
        });
        asyncGetClassesRequest.execute();
    }

    /**
     * The second step of the load chain. It replaces any earlier waitlist request and, when it
     * finishes, sets the adapter for whichever tab is selected.
     */
    private void getAsyncGetWaitlistEntriesRequest() {

        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
        }

        String clientID = credentialsManager.getClientId();

        // Without a client ID no request is sent, so the adapter is not updated in this branch.
        if (clientID != null) {
            asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest(clientID, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The classes tab still shows the visits that the first step loaded.
                    if (selectedMenuButtonID != R.id.menu_waitlists) {
                        updateListWithVisits(visits);
                    }
                    refreshLayout.setRefreshing(false);
                    dialogHelper.hideModalProgressDialog();
                    asyncGetWaitlistEntriesRequest = null;
                }
            }, new Response.Listener<GetWaitlistEntriesResponse>() {
                @Override
                public void onResponse(GetWaitlistEntriesResponse response) {
                    waitlistVisits.clear();
                    // The list is refilled without a success check. The shared instance is kept,
                    // because it may be the adapter's list or the saved one.
                    waitlistVisits.addAll(response.getWaitlistEntries());
                    // This must run before the adapter is built, so position-0 entries are already
                    // gone from the waitlist and their confirmed state is on the visits.
                    hackVisitsWithUnconfirmedWaitlists();
                    if (selectedMenuButtonID == R.id.menu_waitlists) {
                        updateListWithWaitlists(waitlistVisits);
                        refreshLayout.setRefreshing(false);
                    } else {
                        updateListWithVisits(visits);
                        refreshLayout.setRefreshing(false);
                    }
                    dialogHelper.hideModalProgressDialog();
                    asyncGetWaitlistEntriesRequest = null;
                }
            });
            asyncGetWaitlistEntriesRequest.execute();
        } else {
            asyncGetWaitlistEntriesRequest = null;
        }

    }

    // Waitlist entries at position 0 are dropped from the waitlist and their confirmed state is copied to the matching visit
    private synchronized void hackVisitsWithUnconfirmedWaitlists() {
        // The method returns early if either list is empty, leaving position-0 entries in the
        // waitlist. Each such entry updates only the first visit with an equal non-null class ID.
        // Example: waitlist [A at position 0 with class 7, B at position 2 with class 9] and
        // visits [class 7]. The waitlist becomes [B], and the class 7 visit takes A's confirmed
        // value.
        if (visits == null || visits.isEmpty() || waitlistVisits == null || waitlistVisits.isEmpty()) {
            return;
        }

        Iterator<WaitlistEntry> waitlistIterator = waitlistVisits.iterator();
        while (waitlistIterator.hasNext()) {
            WaitlistEntry waitlistEntry = waitlistIterator.next();
            if (waitlistEntry.getPosition() == 0) {
                waitlistIterator.remove();//removing through the iterator keeps the iteration valid
                for (int i = 0; i < visits.size(); i++) {
                    Visit visit = visits.get(i);
                    // equals compares the class IDs by value, so two boxed Integers with the same
                    // number match.
                    if (visit.getClassID() != null && visit.getClassID().equals(waitlistEntry.getClassID())) {
                        visit.setConfirmed(waitlistEntry.getConfirmed());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Any selection other than the classes button is treated as the waitlist tab, and rows are
        // cast to WaitlistEntry.
        if (selectedMenuButtonID == R.id.menu_classes) {
            Visit item = (Visit) l.getItemAtPosition(position);
            openVisit(item);
        } else {
            WaitlistEntry item = (WaitlistEntry) l.getItemAtPosition(position);
            openWaitlist(item);
        }
    }

    /**
     * Subclasses can override this to change the text shown over an empty list.
     */
    protected String getEmptyMessage() {
        return getString(R.string.profile_myclasses_empty_list);
    }


    /**
     * Passes the visit's own ID, its class ID and its start time to the class lookup.
     */
    private void openVisit(Visit visit) {
        Integer classID = visit.getClassID();
        Long visitID = visit.getId();
        Date startDate = visit.getStartDateTime();
        getAsyncGetClassesRequest(visitID, classID, startDate);
    }

    private void openWaitlist(WaitlistEntry item) {
        Integer classID = item.getClassID();
        Long visitID = item.getID();
        Date startDate = item.getStartDateTime();
        getAsyncGetClassesRequest(visitID, classID, startDate);
    }



}
