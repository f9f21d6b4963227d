/*
 * Shows the push messages stored for the current gym and this device, one page at a time. onResume
 * loads page 0 into a new adapter and swipe-to-refresh does the same; scrolling near the end
 * raises page and appends the next page to the adapter. The server's total, kept in totalItems,
 * and the loadingMore flag decide when another page may be requested. onPause cancels any request
 * and clears the list and the paging state, and with no device registration id nothing is
 * requested.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.api.json.GetAndroidMessagesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.fragments.adapters.NotificationMessageArrayAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class NotificationFragment extends FMAListFragment {

    private static final String TAG = NotificationFragment.class.getSimpleName();

    private DialogHelper dialogHelper;
    private GetAndroidMessagesRequest getAndroidMessagesRequest;
    /**
     * Page number sent with each request, starting at 0; loadMoreResults raises it, and a reset or
     * onPause sets it back to 0.
     */
    private int page;
    /**
     * Message count from the last response; a load-more starts only while fewer rows than this are
     * shown.
     */
    private int totalItems;
    /**
     * True from the moment a load-more starts until its response or error arrives.
     */
    private boolean loadingMore;
    protected SwipeRefreshLayout refreshLayout;
    private CredentialsManager credentialsManager;

    public NotificationFragment() {
        super();
        // With a total of 0, scrolling cannot start a load-more before the first response.
        totalItems = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());
        credentialsManager = getFMAApplication().getCredentialsManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        Contact contact = null;
        // The title comes from the gym's contact and is left unchanged when the manager, the gym
        // info or the contact is missing.
        if (credentialsManager != null) {
            contact = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getContact() : null;
        }
        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }

        setupListView(v);
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);

        IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                        .colorRes(R.color.menuPrimaryText)
                        .sizeDp(150);
        // The empty view gets a 150dp icon drawn above its text.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 0, matching the state onPause leaves.
        asyncGetMessages(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels and drops any page in flight so its response cannot land in the list being
        // cleared.
        if (getAndroidMessagesRequest != null) {
            getAndroidMessagesRequest.cancel();
            getAndroidMessagesRequest = null;
        }

        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();

        // Clearing the adapter and counters makes the next load, from onResume, build a new list.
        setListAdapter(null);
        page = 0;
        totalItems = 0;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Methods to setup swipe-to-refresh and auto-load-more list behaviors
     */

    private void setupListView(View v) {
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from page 0; the swipe spinner takes the place of the
                // modal dialog for this load.
                asyncGetMessages(true);
            }
        });

        final ListView listView = (ListView) v.findViewById(android.R.id.list);
        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading, listView, false);
        // The footer row has no data and cannot be selected; it still counts toward totalItemCount
        // in onScroll.
        listView.addFooterView(footerView, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 messages plus the footer give totalItemCount 21, so loading starts
                // at position 14 (21 * 0.7 = 14.7, cut to 14). With 8 rows visible from row 7,
                // lastVisibleItem is 15; if the server reported 45, then 21 - 1 = 20 < 45 and the
                // next page is requested.
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                // we start loading when the user has scrolled through most of the list already
                int startLoadingAtPosition = (int)(totalItemCount * 0.7);
                // totalItemCount includes the footer row, which is left out when comparing against
                // the server's total. The loadingMore flag prevents overlapping page requests.
                if (lastVisibleItem >= startLoadingAtPosition &&
                        totalItemCount > 0 &&
                        !refreshLayout.isRefreshing() &&
                        !loadingMore &&
                        totalItemCount - listView.getFooterViewsCount() < totalItems) {
                    footerView.setVisibility(View.VISIBLE);
                    loadingMore = true;
                    loadMoreResults();
                } else {
                    // The footer is hidden on any scroll that does not start a load.
                    footerView.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void loadMoreResults() {
        // A failed page is asked for again on the next load; a refresh or pause resets it to 0.
        page++;
        asyncGetMessages(false);
    }

    /**
     * Requests the current page of messages
     */

    protected void asyncGetMessages(boolean resetList) {
        Response.Listener<GetAndroidMessagesResponse> getMessagesResponseListener;

        // A reset drops the adapter so the response creates a fresh one instead of appending to
        // old rows; a page still loading is cancelled so that its rows don't land in the new list.
        if (getAndroidMessagesRequest != null) {
            getAndroidMessagesRequest.cancel();
        }
        if (resetList) {
            setListAdapter(null);
            page = 0;
        }

        // Only a load that is neither a swipe refresh nor a load-more shows the modal dialog, as
        // on resume.
        if (!refreshLayout.isRefreshing() && !loadingMore) {
            dialogHelper.showModalProgressDialog();
        }

        String gymID = credentialsManager.getGymId();
        // Messages are fetched per device registration id; an empty id skips the request.
        String deviceID = GCMHelper.getRegistrationId(getActivity());

        if (!"".equals(deviceID)) {
            getMessagesResponseListener = new Response.Listener<GetAndroidMessagesResponse>() {
                @Override
                public void onResponse(GetAndroidMessagesResponse response) {
                    // Shown notifications are dismissed once messages arrive.
                    GCMHelper.dismissNotifications(getActivity());
                    loadingMore = false;
                    totalItems = response.getTotal();
                    // A null adapter means a reset or pause came first, so this page starts a new
                    // list; otherwise its messages are appended.
                    if (getListAdapter() == null) {
                        setListAdapter(new NotificationMessageArrayAdapter(getActivity(), response.getMessages()));
                    } else {
                        ((NotificationMessageArrayAdapter) getListAdapter()).addAll(response.getMessages());
                    }

                    dialogHelper.hideModalProgressDialog();
                    refreshLayout.setRefreshing(false);
                }
            };

            Response.ErrorListener getMessagesErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A load-more raised page before its request, so lowering it again leaves page
                    // at the last page that loaded; a reset load stays at 0.
                    if (!resetList) {
                        page--;
                    }
                    loadingMore = false;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showErrorDialog(error);
                    refreshLayout.setRefreshing(false);
                }
            };

            // The request gets the value page has now; later changes to the field do not alter it.
            getAndroidMessagesRequest = new GetAndroidMessagesRequest(
                    gymID,
                    deviceID,
                    page,
                    getMessagesResponseListener,
                    getMessagesErrorListener
            );
            getAndroidMessagesRequest.execute();
        } else {
            // Without a registration id every loading indicator is cleared so the screen is not
            // left waiting.
            dialogHelper.hideModalProgressDialog();
            refreshLayout.setRefreshing(false);
            loadingMore = false;
        }
    }
}
