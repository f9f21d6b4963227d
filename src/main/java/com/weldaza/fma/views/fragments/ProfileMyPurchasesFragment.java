/*
 * Shows a swipe-to-refresh list of the signed-in client's purchases from the past year. onCreate
 * picks up the credentials manager and dialog helper, and onCreateView wires the refresh gesture
 * and an icon for the empty list. Both initialSetup and each pull-to-refresh go through
 * getAsyncGetPurchasesRequest, which cancels any pending request before starting a new one and
 * keeps it in asyncGetPurchasesRequest. The request's listeners clear that field, stop the
 * progress indicators and, on success, refill the shared purchases list and install a fresh
 * adapter. onPause cancels whatever is still pending and hides both progress indicators.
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
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.server.api.xml.AsyncGetPurchasesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyPurchasesAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ProfileMyPurchasesFragment extends ProfileAbstractListFragment {

    private AsyncGetPurchasesRequest asyncGetPurchasesRequest;
    private CredentialsManager credentialsManager;
    protected DialogHelper dialogHelper;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * The same list instance is cleared and refilled on every successful response and handed to
     * each new adapter, so it is never replaced, only mutated.
     */
    private List<SaleItem> purchases = new ArrayList<SaleItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_mypurchases, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(
                R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Always get the last credential at this time
                getAsyncGetPurchasesRequest(credentialsManager.getClientId());
            }
        });

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        // Drawn as the top compound drawable, so the icon sits above the empty-list text.
        IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return v;
    }

    @Override
    public void initialSetup() {
        getAsyncGetPurchasesRequest(credentialsManager.getClientId());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel and clear so the next setup or refresh starts a new request; the progress UI is
        // reset here because the request's listeners are the only other place that hides it.
        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
            asyncGetPurchasesRequest = null;
        }
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    private void getAsyncGetPurchasesRequest(String clientID) {
        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
        }

        // A pull-to-refresh already shows the swipe spinner, so the modal dialog appears only for
        // other triggers such as initialSetup, not both at once.
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }

        // The window runs from this moment one year back to now; for example, a call made on day D
        // of year Y asks for purchases from day D of year Y-1 up to the current time.
        final Calendar c = new GregorianCalendar();
        c.add(Calendar.YEAR, -1);
        final Date fromDate = c.getTime();
        final Date toDate = Calendar.getInstance().getTime();

        asyncGetPurchasesRequest = new AsyncGetPurchasesRequest(
                clientID,
                fromDate,
                toDate,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared so that a later onPause or refresh does not try to cancel a
                        // request that has already finished.
                        asyncGetPurchasesRequest = null;
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showConnectionErrorDialog();
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.Listener<GetPurchasesResponse>() {
                    @Override
                    public void onResponse(GetPurchasesResponse response) {
                        dialogHelper.hideModalProgressDialog();
                        asyncGetPurchasesRequest = null;

                        // On an unsuccessful response the list and adapter are left as they were;
                        // only the spinner is stopped.
                        if (response.isSuccess()) {
                            purchases.clear();
                            purchases.addAll(response.getSaleItems());
                            // Sorted with the response's date comparator and then reversed, so the
                            // adapter receives the items in the opposite of that comparator's
                            // order.
                            Collections.sort(purchases, GetPurchasesResponse.getSaleItemComparatorByDate());
                            Collections.reverse(purchases);

                            ProfileMyPurchasesFragment.this.setListAdapter(new ProfileMyPurchasesAdapter(
                                    getActivity(), credentialsManager, purchases));
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }
        );
        asyncGetPurchasesRequest.execute();
    }

}
