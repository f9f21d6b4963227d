/*
 * Reads at most one booking target from its arguments and asks the server for services narrowed to
 * that target's program or session type. It then filters the answer by configured keywords and
 * lists the result. The filtered list survives recreation in the saved state, so onResume fetches
 * only when there is none and otherwise rebuilds or resets the adapter. A request still running at
 * onPause is cancelled, and the next onResume starts it again. A tap passes the same booking
 * fields to the cart, which is pushed onto MainNavigationActivity's stack.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The services the client can buy online, grouped by type. For a class, appointment or enrollment
 * that needs payment only the services that pay for it are listed; the one tapped goes to the cart,
 * which books that item after the sale.
 */
public class BuyServicesFragment extends FMAListFragment {

    /**
     * Callers set these keys. onCreate reads them back, and openCart copies them to the cart's own
     * keys.
     */
    public static final String ARG_CLASS = "BuyServicesFragment.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "BuyServicesFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "BuyServicesFragment.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "BuyServicesFragment.ARG_ENROLLMENT";
    private static final String SAVED_SERVICES = "BuyServicesFragment.SAVED_SERVICES";

    /**
     * Only one of these three narrows the request, checked in the order class, appointment,
     * enrollment. All of them are passed on to the cart.
     */
    private ClassData classToBook;
    private boolean isForWaitlist;
    private Appointment appointmentToBook;
    private ClassSchedule enrollmentToBook;
    /**
     * Null means the list has not been fetched yet, and onResume fetches it.
     */
    private ArrayList<Service> services;
    private AsyncGetServicesRequest asyncGetServicesRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The appointment detail puts its appointment as a Parcelable, the others as Serializable.
            classToBook = (ClassData) args.get(ARG_CLASS);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.get(ARG_APPOINTMENT);
            enrollmentToBook = (ClassSchedule) args.get(ARG_ENROLLMENT);
        }
        if (savedInstanceState != null) {
            services = (ArrayList<Service>) savedInstanceState.getSerializable(SAVED_SERVICES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_services, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.buy_services_title);
        // No list means a fetch. A list without an adapter, as after recreation, is shown
        // directly. Otherwise the existing adapter only has its selection cleared.
        if (services == null) {
            asyncGetServices();
        } else if (getListAdapter() == null) {
            showServices();
        } else {
            // Back from the cart: nothing is chosen any more.
            ((ServicesArrayAdapter) getListAdapter()).clearSelections();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the request alongside the cancel leaves services null, so the next onResume
        // starts a new fetch.
        if (asyncGetServicesRequest != null) {
            asyncGetServicesRequest.cancel();
            asyncGetServicesRequest = null;
        }
        // Hides the progress dialog of a request cancelled just above.
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list may be null here; it is then restored as null and fetched again.
        outState.putSerializable(SAVED_SERVICES, services);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ServicesArrayAdapter adapter = (ServicesArrayAdapter) getListAdapter();
        // Clearing before the toggle keeps a single service marked.
        adapter.resetSelectedItems();
        adapter.toggleItemAtPosition(position);
        openCart(adapter.getItem(position));
    }

    private void asyncGetServices() {
        Integer programId = null;
        Integer sessionTypeId = null;
        if (classToBook != null) {
            // A class wins over an appointment, which wins over an enrollment. With none of them,
            // both ids stay null.
            programId = programId(classToBook.getClassDescription());
        } else if (appointmentToBook != null && appointmentToBook.getSessionType() != null) {
            sessionTypeId = appointmentToBook.getSessionType().getId();
        } else if (enrollmentToBook != null) {
            programId = programId(enrollmentToBook.getClassDescription());
        }
        asyncGetServicesRequest = new AsyncGetServicesRequest(programId, sessionTypeId,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // services stays null on a connection failure, so a later onResume tries
                        // again.
                        asyncGetServicesRequest = null;
                        getDialogHelper().hideModalProgressDialog();
                        getDialogHelper().showConnectionErrorDialog();
                    }
                },
                new Response.Listener<GetServicesResponse>() {
                    @Override
                    public void onResponse(GetServicesResponse response) {
                        asyncGetServicesRequest = null;
                        getDialogHelper().hideModalProgressDialog();
                        // A reply the server marks as failed shows its own message, and no list is
                        // set.
                        if (response.isSuccess()) {
                            services = filter(response.getServices());
                            showServices();
                        } else {
                            getDialogHelper().showErrorDialog(new ApplicationException(response.getMessage()));
                        }
                    }
                });
        // The modal progress dialog is shown before the call goes out. Either listener or onPause
        // hides it.
        getDialogHelper().showModalProgressDialog(R.string.buy_services_retrieving);
        asyncGetServicesRequest.execute();
    }

    private static Integer programId(ClassDescription description) {
        // Null when the description or its program is missing.
        return description != null && description.getProgram() != null ? description.getProgram().getId() : null;
    }

    /**
     * With a buy-services filter configured, only the services whose name holds one of its words are
     * offered; an empty filter offers them all.
     */
    private static ArrayList<Service> filter(Iterable<Service> all) {
        ArrayList<Service> kept = new ArrayList<>();
        if (all == null) {
            return kept;
        }
        for (Service service : all) {
            // Service names are compared in lower case under the default locale. Filter words are
            // only trimmed.
            String name = service.getName() == null ? "" : service.getName().toLowerCase(Locale.getDefault());
            boolean filtered = false;
            boolean matched = false;
            // Blank words are ignored. With filter words "" and "class pack", "10 Class Pack" is
            // kept and "Monthly" is dropped. With blank words only, filtered stays false and every
            // service is kept.
            for (String word : ApplicationConstants.CUSTOMIZATION_BUY_SERVICES_FILTER) {
                if (word.trim().length() > 0) {
                    filtered = true;
                    matched |= name.contains(word.trim());
                }
            }
            if (!filtered || matched) {
                kept.add(service);
            }
        }
        return kept;
    }

    private void showServices() {
        setListAdapter(new ServicesArrayAdapter(getActivity(),
                getFMAApplication().getCredentialsManager(), services));
    }

    /**
     * A tap marks the service and opens the cart with it.
     */
    private void openCart(Service service) {
        // The cart always receives a one-element list holding the tapped service.
        ArrayList<Service> selected = new ArrayList<>();
        selected.add(service);
        Bundle args = new Bundle();
        args.putSerializable(ShoppingCartFragment.ARG_SERVICES, selected);
        // The booking fields pass on unchanged, nulls included, so the cart books the same target
        // this screen was opened for.
        args.putSerializable(ShoppingCartFragment.ARG_CLASS, classToBook);
        args.putBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        args.putSerializable(ShoppingCartFragment.ARG_APPOINTMENT, appointmentToBook);
        args.putSerializable(ShoppingCartFragment.ARG_ENROLLMENT, enrollmentToBook);
        Fragment cart = new ShoppingCartFragment();
        cart.setArguments(args);
        ((MainNavigationActivity) getActivity()).addFragmentToStack(cart);
    }
}
