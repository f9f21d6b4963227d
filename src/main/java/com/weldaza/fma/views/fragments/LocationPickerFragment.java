/*
 * Lets the user choose a studio from country, state and studio spinners, then loads that studio's
 * data through a chain of callbacks. Saving takes a snapshot of the current studio data from the
 * CredentialsManager and asks LocationInfoViewDomain for engage info. ClientViewDomain then
 * re-validates the client, core-software info is fetched, and goNextStep either opens the main
 * navigation or, in find-in-account mode, searches the chosen studio for a client by first and
 * last name. In find-in-account mode, the search result or a failure along the chain writes the
 * snapshot back into the CredentialsManager before the next screen or an error dialog appears.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.domain.view.FindAccountViewDomain;
import com.weldaza.fma.domain.view.LocationInfoViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsMatchingNamesResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.widgets.SelectionHierarchyBuilder;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SmartSpinner;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Listens to all three view domains; each callback moves the load chain that onSaveGymSelected
 * starts one step on, or ends it.
 */
public class LocationPickerFragment extends FMAFragment implements
        ClientViewDomain.ClientViewDomainListener,
        FindAccountViewDomain.FindAccountViewDomainListener,
        LocationInfoViewDomain.LocationInfoViewDomainListener {

    /**
     * newInstance sets all three keys; a fragment built with the no-argument constructor has none
     * of them, so it runs in plain picker mode.
     */
    private static final String ARG_FIND_IN_ACCOUNT = "LocationPickerFragment.ARG_FIND_IN_ACCOUNT";
    private static final String ARG_FIRST_NAME = "LocationPickerFragment.ARG_FIRST_NAME";
    private static final String ARG_LAST_NAME = "LocationPickerFragment.ARG_LAST_NAME";

    /**
     * Loads engage and core-software info for a gym id and reports back through the
     * LocationInfoViewDomainListener methods below.
     */
    private LocationInfoViewDomain mLocationInfoDomain;
    private ClientViewDomain mValidateDomain;

    private Button saveButton;
    /**
     * Id of the gym last chosen in the studio spinner; while it is null the save button's click
     * does nothing.
     */
    private String selectedGymId;
    /**
     * Non-null only in find-in-account mode; goNextStep and restoreCurrentStudioAfterFailedSearch
     * branch on it.
     */
    private FindAccountViewDomain mFindAccountViewDomain;
    private String mFirstName;
    private String mLastName;
    private CredentialsManager credentialsManager;
    /**
     * Snapshot taken in onSaveGymSelected before the chosen studio's data is loaded;
     * restoreCurrentStudioData writes it back.
     */
    private GymInfo currentSelectedStudio;
    /**
     * Set in goNextStep after the searched studio has loaded; while it is non-null, later saves
     * leave the stored gym id and the device registration alone.
     */
    private GymInfo findInAccountSelectedStudio;
    // The current studio's data that the searched studio's info chain replaces.
    private ArrayList<Location> currentLocations;
    private LocationMBOSettings currentMBOSettings;
    private ArrayList<MBOTab> currentScheduleTabs;

    public LocationPickerFragment() {
    }

    /**
     * Builds the fragment in find-in-account mode. The names are later passed to
     * FindAccountViewDomain.findClient and, if nobody matches, fill in a new Client.
     */
    public static LocationPickerFragment newInstance(String pFirstName, String pLastName) {
        LocationPickerFragment f = new LocationPickerFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_FIND_IN_ACCOUNT, true);
        args.putString(ARG_FIRST_NAME, pFirstName);
        args.putString(ARG_LAST_NAME, pLastName);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_picker, container, false);
        credentialsManager = getFMAApplication().getCredentialsManager();
        List<Gym> gyms = credentialsManager.getGyms();

        Bundle args = this.getArguments();
        // Missing arguments or a false flag mean plain picker mode.
        if(args != null && args.getBoolean(ARG_FIND_IN_ACCOUNT, false)){
            this.mFindAccountViewDomain = new FindAccountViewDomain(this);
            this.mFirstName = args.getString(ARG_FIRST_NAME);
            this.mLastName = args.getString(ARG_LAST_NAME);
            // Find-in-account mode offers the list from getGymsWithDifferentStudioID instead of
            // the stored gyms.
            gyms = getFMAApplication().getGymsWithDifferentStudioID();
        } else {
            mFindAccountViewDomain = null;
        }

        saveButton = (Button)v.findViewById(R.id.save_location);
        // Stays disabled until the studio spinner reports a gym.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGymId != null) {
                    onSaveGymSelected(selectedGymId);
                }
            }
        });

        SmartSpinner countrySpinner = (SmartSpinner)v.findViewById(R.id.country);
        SmartSpinner stateSpinner = (SmartSpinner)v.findViewById(R.id.state);
        SmartSpinner studioSpinner = (SmartSpinner)v.findViewById(R.id.studio);

        // Country feeds state and state feeds studio through setNextSmartSpinner; only the studio
        // spinner gets a selection listener.
        countrySpinner.setNextSmartSpinner(stateSpinner);
        countrySpinner.setVisibleOnlyWithMultipleItems(true);
        countrySpinner.setHint(R.string.spinner_country_hint);

        stateSpinner.setNextSmartSpinner(studioSpinner);
        stateSpinner.setVisibleOnlyWithMultipleItems(true);
        stateSpinner.setHint(R.string.spinner_state_hint);

        studioSpinner.setHint(R.string.spinner_studio_hint);
        studioSpinner.setOnItemSelectedListener(createOnGymItemSelectedListener());

        // The hierarchy built from the gym list is given only to the first spinner in the chain.
        List<SelectionItem> items = SelectionHierarchyBuilder.buildSelectionHierarchy(gyms);
        countrySpinner.setSelectionItems(items);

        FMAButtonHelper.setButtonBackgroundColor(saveButton, ContextCompat.getColor(getContext(), R.color.primaryAction));

        // Both domains take this fragment as listener and restore from savedInstanceState before
        // any fetch can start.
        mLocationInfoDomain = new LocationInfoViewDomain(credentialsManager, this);
        mLocationInfoDomain.onCreate(savedInstanceState);

        mValidateDomain = new ClientViewDomain(credentialsManager, this, this);
        mValidateDomain.onCreate(savedInstanceState);

        // With exactly one gym in plain mode there is nothing to pick, so it is saved at once and
        // the load chain starts during onCreateView. In find-in-account mode the user must still
        // choose, even from one gym.
        if (gyms.size() == 1 && this.mFindAccountViewDomain == null) {
            this.selectedGymId = gyms.get(0).getId();
            onSaveGymSelected(selectedGymId);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocationInfoDomain.onPause();
        // Hides the modal progress dialog shown by onSaveGymSelected so it does not stay up once
        // the fragment is paused.
        getDialogHelper().hideModalProgressDialog();
    }

    /**
     * Starts the load chain for gymId. The snapshot is taken first, from whatever studio the
     * CredentialsManager holds, so that restoreCurrentStudioData can undo the change.
     */
    protected void onSaveGymSelected(String gymId) {
        this.currentSelectedStudio = this.credentialsManager.getGymInfo();
        this.currentLocations = this.credentialsManager.getLocations();
        this.currentMBOSettings = this.credentialsManager.getMBOSettings();
        // Shallow copy, so the snapshot keeps its own list object even if the manager's list is
        // changed in place.
        this.currentScheduleTabs = new ArrayList<>(this.credentialsManager.getScheduleTabs());
        // Until a find-in-account search has run, the stored gym is replaced and the device is
        // registered again with the current client id, or with an empty id when there is no
        // client.
        if(this.findInAccountSelectedStudio == null){
            credentialsManager.clearGym();
            credentialsManager.setGymId(gymId);

            String clientID = "";
            if (credentialsManager.getClient() != null) {
                clientID = credentialsManager.getClient().getId();
            }

            GCMHelper.registerDevice(getActivity(), clientID, false);
        }
        // The dialog stays up through the whole chain and is hidden by the error handlers, the
        // search callbacks or onPause.
        getDialogHelper().showModalProgressDialog();
        mLocationInfoDomain.fetchEngageStudioInformation(gymId);
    }

    private AdapterView.OnItemSelectedListener createOnGymItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Enabled first, then turned off again through onNothingSelected when the chosen
                // item carries no Gym.
                saveButton.setEnabled(true);

                // Each studio item's tag is cast to Gym; a null tag counts as no selection.
                Gym gym = (Gym)((SelectionItem)parent.getItemAtPosition(pos)).getTag();

                if (gym != null) {
                    selectedGymId = gym.getId();
                } else {
                    onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                saveButton.setEnabled(false);
            }
        };
    }

    @Override
    public void validationWillStart() {
        //do nothing
    }

    /**
     * Called after reValidateClient. Both branches go on to fetchLocationInfoFromCoreSoftware,
     * except when no anonymous token can be fetched; then the chain stops with a connection error.
     */
    @Override
    public void validationSubscriberFinished(Client mboClient, Exception exception) {
        if (exception != null) {
            // The user's credentials are not valid, so fetch an anonymous access token.
            MbDataService.getServiceInstance().loadTokenService().getAccessToken(
                    new Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token accessToken) {
                            // Store the new access token, so that requests can be made anonymously.
                            MBAuth.setAccessToken(accessToken);

                            String appName = getString(R.string.app_name);
                            // The core-software fetch waits until the user dismisses the
                            // expired-credentials alert.
                            getDialogHelper().showAlertDialog(
                                    getString(R.string.user_credentials_expired_title),
                                    getString(R.string.user_credentials_expired_message, appName),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
                                        }
                                    }
                            );
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failed to retrieve an access token.
                            restoreCurrentStudioAfterFailedSearch();
                            getDialogHelper().hideModalProgressDialog();
                            getDialogHelper().showConnectionErrorDialog();
                        }
                    }
            );
        } else {
            mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
        }
    }

    @Override
    public void validationAnonymous() {
        // With no client to validate, the chain goes straight to the core-software fetch.
        mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
    }

    @Override
    public void locationEngageInfoRequestFinished(CredentialsManager credentialsManager) {
        // Engage info has loaded, so the stored client is validated next; the result arrives in
        // validationSubscriberFinished or validationAnonymous.
        mValidateDomain.reValidateClient();
    }

    @Override
    public void locationMBOInfoRequestFinished(CredentialsManager credentialsManager) {
        // Core-software info is the last load in the chain.
        goNextStep();
    }

    @Override
    public void locationInfoRequestFinishedWithErrors(Exception exception) {
        Timber.d(exception);
        // Writes the snapshot back only in find-in-account mode.
        restoreCurrentStudioAfterFailedSearch();
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showErrorDialog(exception, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button closes the hosting activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
            }
        });
    }

    private void goNextStep() {
        // In plain mode the chosen studio is now the stored one, so the main navigation opens.
        if(this.mFindAccountViewDomain == null){
            NavigationActivityHelper.startMainNavigationActivity(Application.getInstance(), null);
        } else {
            // remember the studio the client search runs in, for the next screen
            this.findInAccountSelectedStudio = this.credentialsManager.getGymInfo();
            this.mFindAccountViewDomain.findClient(this.mFirstName, this.mLastName);
        }
    }

    @Override
    public void asyncGetClientsMatchingNamesRequestRequestFinished(GetClientsMatchingNamesResponse response) {
        // restore the selected studio
        restoreCurrentStudioData();
        getDialogHelper().hideModalProgressDialog();

        // The snapshot is already back in place, so the next screens see the current studio, while
        // findInAccountSelectedStudio still holds the searched one.
        ArrayList<Client> matchedClients = response.getClients();
        // Matches go to CreateAccountClientMatchesFragment together with the searched studio; with
        // no matches, account creation starts with a Client that holds the entered names.
        if (matchedClients.size() > 0) {
            ((FMAActivity) getActivity()).addFragmentToStack(CreateAccountClientMatchesFragment.newCreateAccountClientMatchesFragment(matchedClients, this.mFirstName, this.mLastName, this.findInAccountSelectedStudio));
        } else {
            Client client = new Client();
            client.setFirstName(this.mFirstName);
            client.setLastName(this.mLastName);
            ((FMAActivity)getActivity()).addFragmentToStack(CreateAccountFragment.newInstance(client));
        }
    }

    /**
     * In find-in-account mode, the studio the search was to run in could not be loaded: the current
     * studio comes back, so that the picker can be used again.
     */
    private void restoreCurrentStudioAfterFailedSearch() {
        if (this.mFindAccountViewDomain != null) {
            restoreCurrentStudioData();
        }
    }

    /** Puts back the current studio and its data, which the searched studio's info chain replaced. */
    private void restoreCurrentStudioData() {
        this.credentialsManager.setGymInfo(this.currentSelectedStudio);
        // The gym id is read from the snapshot's GymInfo, since no separate id was kept.
        this.credentialsManager.setGymId(this.currentSelectedStudio.getGymId());
        this.credentialsManager.setLocations(this.currentLocations);
        this.credentialsManager.setMBOSettings(this.currentMBOSettings);
        this.credentialsManager.setScheduleTabs(this.currentScheduleTabs);
    }

    @Override
    public void asyncGetClientsMatchingNamesRequestFinishedWithErrors(Exception exception) {
        // restore the selected studio
        restoreCurrentStudioData();
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }
}
