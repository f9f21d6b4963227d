/*
 * Loads the signed-in client's programs, services, account balance and unpaid visits from the
 * server and shows them in one sectioned list. Two request chains run side by side: programs then
 * services, and balance then unpaid visits. The second chain releases a one-count latch when it
 * ends. The services callback starts a background thread that waits on that latch for up to ten
 * seconds, builds the list items from the shared fields, and posts the adapter update to the main
 * thread. Pull-to-refresh installs a fresh latch and reruns both chains, but reuses the programs
 * already loaded.
 */
package com.weldaza.fma.views.fragments;

import android.app.EngageDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientServicesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientVisitsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetProgramsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyAccountAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that shows the client's account info, account balance with unpaid classes,
 * and the client's services.
 */
public class ProfileMyAccountFragment extends ProfileAbstractListFragment {

    /**
     * Each request field holds the in-flight request of its kind. It is set back to null when that
     * request answers or is cancelled, so a non-null value means a request can still be cancelled.
     */
    private CredentialsManager credentialsManager;
    private AsyncGetProgramsRequest asyncGetGetProgramsRequest;
    private AsyncGetClientServicesRequest asyncGetClientServicesRequest;
    private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
    private AsyncGetClientVisitsRequest asyncGetVisitsRequest;

    /**
     * Filled only by a successful balance response. A null value at build time makes the UI show a
     * "client not found" error instead of the list.
     */
    private Client mboClient;

    /**
     * Each response handler clears these lists before filling them, so a reload replaces the old
     * entries rather than adding to them.
     */
    private List<ClientService> services = new ArrayList<>();
    private List<Program> programs = new ArrayList<>();
    protected List<Visit> unpaidVisits = new ArrayList<>();

    // Counted down once the account balance (and unpaid visits) requests are done.
    private CountDownLatch countdown;

    // This handler is used to force UI update on the main thread
    private Handler mHandler;

    protected SwipeRefreshLayout refreshLayout;

    protected DialogHelper dialogHelper;

    /**
     * The latch starts at one because a single countDown from the balance chain must unblock the
     * waiting services thread. new Handler() binds to the looper of the thread running this
     * constructor, and mHandler later posts the UI update back to that thread.
     */
    public ProfileMyAccountFragment() {
        this.countdown = new CountDownLatch(1);
        this.mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The credentials manager supplies the client id and gym settings, and it receives the
        // client returned by the balance request.
        this.credentialsManager = getFMAApplication().getCredentialsManager();
        this.dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_myaccount, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                                             R.color.navigationBarBackground,
                                             R.color.neutralAction,
                                             R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The previous latch has already reached zero, so without a new one the services
                // thread would not wait for the fresh balance. It is replaced before either
                // request starts. The programs request is not repeated, so the services query
                // reuses the program ids loaded earlier.
                countdown = new CountDownLatch(1);
                getAsyncGetClientServicesRequest(credentialsManager.getClientId());
                getAsyncGetClientAccountBalancesRequest();
            }
        });
        return v;
    }

    @Override
    protected void initialSetup() {
        // The programs request leads on to the services request, while the balance request runs
        // alongside it. The services response is what finally waits for the balance chain and
        // builds the list.
        getAsyncGetGetProgramsRequest();
        getAsyncGetClientAccountBalancesRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the adapter and cancelling all four requests stops callbacks from writing into
        // the fragment after it leaves the screen. A waiting background thread can still post
        // later, which is why its UI runnable checks isAdded.
        if(getListAdapter() != null){
            setListAdapter(null);
        }
        if(asyncGetGetProgramsRequest != null) {
            asyncGetGetProgramsRequest.cancel();
            asyncGetGetProgramsRequest = null;
        }
        if(asyncGetClientServicesRequest != null) {
            asyncGetClientServicesRequest.cancel();
            asyncGetClientServicesRequest = null;
        }
        if(asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
            asyncGetClientAccountBalancesRequest = null;
        }
        if( asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Get account balance for the given client
     */
    private void getAsyncGetClientAccountBalancesRequest() {
        // Only the latest balance request, and the unpaid-visits request it starts, may call back
        // into this fragment.
        if( asyncGetClientAccountBalancesRequest != null) {
            // Any unpaid-visits request belongs to an earlier balance response, so it is cancelled
            // too. Otherwise it could count down the new latch with old data.
            asyncGetClientAccountBalancesRequest.cancel();
        }
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }
        asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest (
                credentialsManager.getClientId(),
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        // On error the client is cleared and the latch is released at once, so the
                        // waiting thread goes ahead right away instead of waiting the full ten
                        // seconds.
                        mboClient = null;
                        countdown.countDown();
                        asyncGetClientAccountBalancesRequest = null;
                    }
                },
                new Response.Listener<GetClientAccountBalancesResponse>() {
                    public void onResponse(GetClientAccountBalancesResponse response) {
                        asyncGetClientAccountBalancesRequest = null;
                        mboClient = null;
                        // On success the latch is released later, by the unpaid-visits request
                        // this starts. An unsuccessful response has no client id to follow up on,
                        // so it releases the latch here.
                        if (response.isSuccess()) {
                            mboClient = response.getClient();
                            credentialsManager.setClient(mboClient);
                            getAsyncGetClientUnpaidClassesRequest(mboClient.getId());
                        }
                        else {
                            countdown.countDown();
                        }
                    };
                });
        asyncGetClientAccountBalancesRequest.execute();
    }

    /**
     * Get all programs
     */
    private void getAsyncGetGetProgramsRequest() {
        if(asyncGetGetProgramsRequest != null){
            asyncGetGetProgramsRequest.cancel();
        }
        // Posted to the view's message queue rather than called directly, so the spinner is turned
        // on from the view's own thread queue.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        asyncGetGetProgramsRequest = new AsyncGetProgramsRequest(
                false,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        asyncGetGetProgramsRequest = null;
                        // A failed programs load also skips the services request, so the spinner
                        // is turned off here.
                        dialogHelper.showConnectionErrorDialog();
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.Listener<GetProgramsResponse>() {
                    public void onResponse(GetProgramsResponse response){
                        asyncGetGetProgramsRequest = null;
                        // An unsuccessful response skips the services request, so the spinner is
                        // cleared here.
                        if (response.isSuccess()) {
                            programs.clear();
                            programs.addAll(response.getPrograms());
                            getAsyncGetClientServicesRequest(credentialsManager.getClientId());
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    };
                });

        asyncGetGetProgramsRequest.execute();
    }

    /**
     *  Get client services for a specific time range: from 2 months before now
     *  until now.
     *  Send an API request to get all client services for a given client,
     *  and the loaded programs.
     */

    private void getAsyncGetClientServicesRequest(String clientId) {
        if( asyncGetClientServicesRequest != null) {
            asyncGetClientServicesRequest.cancel();
        }
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // The range starts two calendar months before the current time. GregorianCalendar clamps
        // the day of the month, so a start on day 31 moves to the last day of a shorter month.
        Calendar aCalendar = new GregorianCalendar();
        aCalendar.add(Calendar.MONTH, -2);
        Date fromDate = aCalendar.getTime();
        Date toDate = Calendar.getInstance().getTime();
        // The ids come from whatever the programs list holds at this moment. If programs never
        // loaded, this is a zero-length array.
        int[] programIds = new int[programs.size()];
        for(int i = 0; i < programs.size(); i++){
            programIds[i] = programs.get(i).getId();
        }
        asyncGetClientServicesRequest = new AsyncGetClientServicesRequest(
                clientId,
                fromDate,
                toDate,
                programIds,
                null,
                false,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        asyncGetClientServicesRequest = null;
                        dialogHelper.showConnectionErrorDialog();
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.Listener<GetClientServicesResponse>() {
                    public void onResponse(GetClientServicesResponse response) {
                        asyncGetClientServicesRequest = null;
                        if (response.isSuccess()) {
                            services.clear();
                            services.addAll(response.getClientServices());
                            // Sorted with the response's date comparator, so services appear in
                            // that order below the client sections.
                            Collections.sort(services, GetClientServicesResponse.getClientServiceComparatorByDate());
                        }

                        // Wait (up to 10 seconds) until the balance requests are done, then run UI code on Main thread
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    countdown.await(10, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Editing is allowed only when gym info, its settings and the
                                // allow-edit flag are all present and true. A missing object
                                // counts as false.
                                GymSettings gymSettings = credentialsManager.getGymInfo() != null ?
                                        credentialsManager.getGymInfo().getSettings() : null;
                                final boolean isProfileEditable =
                                        gymSettings != null ? gymSettings.getAllowEditProfile() : false;
                                final List<MyAccountItem<?>> adapterItemsList =  new ArrayList<MyAccountItem<?>>();
                                final List<MyAccountItem<?>> clientServices =
                                        MyAccountItem.createList(services, MyAccountItem.MyAccountType.AccountService);
                                // The client info and balance sections are added only when a
                                // client was loaded. Service items are always appended after them,
                                // so the list order is client, balance, services.
                                if(mboClient != null) {

                                    // Create a Client Info section
                                    final ClientAccountItem clientAccountItem = new ClientAccountItem();
                                    clientAccountItem.setMboClient(mboClient);
                                    // The credit-card link is set for every loaded client, but the
                                    // profile-edit link only when the gym settings allow editing.
                                    clientAccountItem.setMemberCreditCardOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((MainNavigationActivity)getActivity())
                                                    .addFragmentToStack(NavigationActivityHelper.getProfileUpdateCCFragment());
                                        }
                                    });
                                    if(isProfileEditable){
                                        clientAccountItem.setClientEditOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ((MainNavigationActivity)getActivity())
                                                        .addFragmentToStack(NavigationActivityHelper.getProfileUpdateMyInfoFragment());
                                            }
                                        });
                                    }
                                    MyAccountItem<ClientAccountItem> clientInfo = new MyAccountItem<>();
                                    clientInfo.setData(clientAccountItem);
                                    clientInfo.setType(MyAccountItem.MyAccountType.ClientInfo);
                                    adapterItemsList.add(clientInfo);

                                    // Create the Balance Section
                                    ClientBalanceItem clientBalanceItem = new ClientBalanceItem();
                                    clientBalanceItem.setBalance(mboClient.getAccountBalance());
                                    clientBalanceItem.setUnpaidClasses(unpaidVisits);
                                    MyAccountItem<ClientBalanceItem> balanceItem = new MyAccountItem<>();
                                    balanceItem.setData(clientBalanceItem);
                                    balanceItem.setType(MyAccountItem.MyAccountType.BalanceInfo);
                                    adapterItemsList.add(balanceItem);
                                }
                                adapterItemsList.addAll(clientServices);

                                // Update the UI on the Main Thread (Cannot touch UI on a background thread)
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // Nothing is shown once the user has left the screen.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // Without a client only the error dialog is shown and no
                                        // adapter is set. The spinner is still turned off below.
                                        if(mboClient == null) {
                                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title),
                                                    new ApplicationException(
                                                            getString(R.string.profile_myaccount_client_not_found)));
                                        }
                                        else {
                                            ProfileMyAccountAdapter adapter = new ProfileMyAccountAdapter(getActivity(),
                                                    credentialsManager,
                                                    adapterItemsList,
                                                    new ProfileMyAccountAdapter.OnUnpaidClassesClickListener() {

                                                        @Override
                                                        public void onUnpaidClassesClicked(String[] unpaidClasses) {
                                                            // The unpaid class strings come from the adapter.
                                                            // With a null item listener, tapping an entry has no
                                                            // action beyond what the dialog does itself.
                                                            new EngageDialog.Builder(getContext())
                                                                    .setTitle(R.string.profile_myaccount_unpaid_classes)
                                                                    .setCanceledOnTouchOutside(true)
                                                                    .setItems(unpaidClasses,null)
                                                                    .show();
                                                        }
                                                    });
                                            setListAdapter(adapter);
                                            // With no services, one section title for pricing
                                            // options is passed to the adapter.
                                            if(services.size() == 0){
                                                adapter.addSections(new String[]{getString(R.string.profile_myaccount_pricing_options)});
                                            }
                                        }
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                });

        asyncGetClientServicesRequest.execute();
    }

    /**
     * Method for getting all unpaid classes of a given client in a specific range starting
     * [now - 6 months] to [now]
     * @param clientID clientId of the client to retrieve the info from
     */
    private void getAsyncGetClientUnpaidClassesRequest(String clientID){
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }
        // The unpaid-visits range spans six calendar months back to now, three times the span of
        // the services query.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.MONTH, -6);
        Date startDate = calendar.getTime();
        Date endDate = Calendar.getInstance().getTime();

        asyncGetVisitsRequest =
            new AsyncGetClientVisitsRequest(clientID,
                                             startDate,
                                             endDate,
                                             true,
                                             new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError volleyError) {
                    asyncGetVisitsRequest = null;
                    // On error the unpaid list is emptied, so the balance section shows no unpaid
                    // classes from an earlier load.
                    unpaidVisits.clear();
                    countdown.countDown();
                }
            },
                   new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                asyncGetVisitsRequest = null;
                unpaidVisits.clear();
                if (response.isSuccess()) {
                    List<Visit> visits = response.getVisits();
                    // Sorting with the response comparator and then reversing gives the opposite
                    // of that comparator's order.
                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                    Collections.reverse(visits);
                    unpaidVisits.addAll(visits);
                }
                // The latch is counted down on success and on an unsuccessful response alike, so
                // the services thread is released either way.
                countdown.countDown();
            }
        });
        asyncGetVisitsRequest.execute();
    }
}
