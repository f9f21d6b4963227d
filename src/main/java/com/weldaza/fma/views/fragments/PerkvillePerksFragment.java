/*
 * Shows perks in a swipe-to-refresh list. Perks passed in the fragment arguments are shown when
 * the view is built, and a swipe fetches them again through GetPerksRequest. Both sources go
 * through processPerks, which sorts the list, drops perks the value filter rejects, splits the
 * rest into EARN and REDEEM groups and installs a new adapter with the REDEEM group first. The
 * refresh spinner goes on when a fetch starts and off when its answer or error arrives, so
 * fetchPerks must only run after onCreateView has set refreshLayout. Gym settings from the
 * credentials manager supply the Perkville business ID and login for each request.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.GetPerksRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvillePerksFragment extends FMAListFragment {

    /**
     * Bundle key under which callers pass the perks as a Serializable ArrayList; any other stored
     * type fails the cast in onCreateView.
     */
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";

    /**
     * Set in onCreateView; fetchPerks and its callbacks use it to show and hide the spinner.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in onCreate from the hosting activity and used to show request errors.
     */
    private DialogHelper dialogHelper;

    /**
     * Holds the most recent perks request; each swipe replaces it with a new one.
     */
    private GetPerksRequest asyncGetPerksRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_perks, container, false);

        // Setup Swipe to Refresh
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // The spinner cycles through these four colors while a refresh runs.
        refreshLayout.setColorSchemeResources(
                R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe is the only path in this class that starts a network fetch; the first
                // list comes from the arguments.
                fetchPerks();
            }
        });

        // Setup empty view
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        // Puts a 150dp warning icon in the top slot of the empty view's compound drawables, so it
        // sits above the text.
        IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText).sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        // Setup data
        Bundle args = getArguments();
        // Without the key, no adapter is set here and the list stays empty until a swipe fetch
        // succeeds.
        if (args != null && args.containsKey(ARGS_PERKS)) {
            List<Perk> arg = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            processPerks(arg);
        }

        return v;
    }

    /**
     * Rebuilds the whole list on each call by setting a fresh adapter, so a refresh replaces the
     * previous items instead of adding to them. A null list leaves the current adapter untouched.
     * The list is sorted and pruned in place, so it must be modifiable.
     */
    private void processPerks(List<Perk> perks) {
        if (perks != null) {
            List<Perk> earnPoints = new ArrayList<>();
            List<Perk> redeemPoints = new ArrayList<>();

            // Sorting first means the EARN group, filled in list order below, keeps the POINT_DESC
            // order without a second sort.
            Collections.sort(perks, PerkSortOrder.POINT_DESC.getComparator());
            // An explicit iterator is used because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<Perk> iterator = perks.iterator();
            while (iterator.hasNext()) {
                Perk perk = iterator.next();
                if (PerkFilters.filterValues(perk)) {
                   // Drop perks rejected by the value filter
                   iterator.remove();
                   continue;
                }
                // Perks of neither type stay in the list but join no group, so they are not shown.
                if (PerkFilters.filterByType(perk, "EARN")) {
                   earnPoints.add(perk);
                } else if (PerkFilters.filterByType(perk, "REDEEM")) {
                   redeemPoints.add(perk);
                }
            }

            // Reorder Redeem to ascending order
            Collections.sort(redeemPoints, PerkSortOrder.POINT_ASC.getComparator());

            // REDEEM perks are added before EARN perks, so redeem perks R1, R2 and earn perk E1
            // appear as R1, R2, E1.
            PerksArrayAdapter adapter = new PerksArrayAdapter(getActivity(), null);
            adapter.addAllItems(redeemPoints);
            adapter.addAllItems(earnPoints);
            setListAdapter(adapter);
        }
    }

    private void fetchPerks() {
        // Turned on here as well because a fetch can start without a swipe gesture in progress;
        // both callbacks turn it off again.
        refreshLayout.setRefreshing(true);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        String businessID = "";
        // With settings missing the business ID stays empty; otherwise concatenating with the
        // empty string turns the stored ID into its String form whatever its type.
        businessID = (settings != null) ? businessID + settings.getPerkvilleBusinessID() : businessID;
        String perkvilleUsername = (settings != null) ? settings.getPerkvilleUsername() : null;
        String perkvillePassword = (settings != null) ? settings.getPerkvillePassword() : null;

        asyncGetPerksRequest = new GetPerksRequest(businessID, perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVGetPerksResponse>() {
                    @Override
                    public void onResponse(PKVGetPerksResponse response) {
                        // An answer that arrives after the user left the screen is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // A response that is not a success leaves the current list as it is and
                        // only stops the spinner.
                        if (response.isSuccess()) {
                            List<Perk> perks = response.getPerks();
                            processPerks(perks);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Once the fragment is detached, no error dialog is shown and the spinner
                        // is left alone.
                        if (!isAdded()) {
                            return;
                        }
                        dialogHelper.showErrorDialog(error);
                        refreshLayout.setRefreshing(false);
                    }
                });

        // Starts the request; the listeners above run when it completes.
        asyncGetPerksRequest.execute();
    }
}
