/*
 * Lets the signed-in user edit their client profile in a form built from field descriptors fetched
 * by a CreateAccountViewDomain, then sends the edited values back through that domain. onCreate
 * creates the domain with this fragment as its listener, initialSetup clears the form and starts
 * the fetch, and requiredFieldsFetched fills the form from modifiedClient. The update button asks
 * for confirmation, validates the fields and the birth date, and then sends the request. The
 * asyncAddOrUpdate callbacks report the outcome. modifiedClient is shared by restore, fill and
 * save, and every progress dialog shown before an async call is hidden in its callbacks or in
 * onPause.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ProfileUpdateMyInfoFragment extends ProfileAbstractFragment implements CreateAccountViewDomain.CreateAccountViewListener {

    /**
     * Bundle key under which modifiedClient, with its current field values, survives recreation.
     */
    private static final String SAVED_MODIFIED_CLIENT = "SAVED_MODIFIED_CLIENT";

    private ViewGroup fieldContainer;

    private CreateAccountViewDomain domain;

    private boolean isStateDisplayed = false;

    /**
     * Client whose values back the form; null until restored from saved state or loaded in
     * requiredFieldsFetched.
     */
    private Client modifiedClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CredentialsManager credentialsManager = CredentialsManager.getInstance();
        // The domain is built here, so it already exists when initialSetup, onPause and the click
        // handler use it; passing this makes the fragment receive the fetch and update callbacks.
        domain = new CreateAccountViewDomain(credentialsManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the create-account layout; the button below is relabelled and recoloured so it
        // updates instead of creating.
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);

        fieldContainer = (ViewGroup) v.findViewById(R.id.field_container);

        Button updateAccount = (Button) v.findViewById(R.id.create_account);
        updateAccount.setText(R.string.profile_updatemyinfo_update_account);
        FMAButtonHelper.setButtonBackgroundColor(updateAccount, ContextCompat.getColor(getContext(), R.color.successAction));
        updateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateAccountClick();
            }
        });

        // Restores edits made before a recreation, so requiredFieldsFetched fills the form with
        // them instead of reloading the stored client.
        if (savedInstanceState != null) {
            modifiedClient = savedInstanceState.getParcelable(SAVED_MODIFIED_CLIENT);
        }

        return v;
    }

    /**
     * Validation and sending run only inside the confirmation listener, after the user agrees.
     */
    protected void onUpdateAccountClick() {
        hideKeyboard();

        String title = getString(R.string.profile_updatemyinfo_update_account);
        String message = getString(R.string.profile_updatemyinfo_confirmation_message);

        getDialogHelper().showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button closes the dialog without validating or sending.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //let's validate first!
                    if (domain.validateFields()) {

                        // Domain validation passed, but a required birth date must also pass the
                        // age check before anything is sent.
                        if (CreateAccountViewDomain.CreateAccountFields.BirthDate.isRequired()
                                && !ValidateBirthDate.validateAge(CreateAccountViewDomain.CreateAccountFields.BirthDate.getInfo())) {
                            ApplicationException appException = new ApplicationException(
                                    getString(R.string.create_account_birthday_validation_error));
                            getDialogHelper().showErrorDialog(appException);
                        } else {
                            sendInfoToServer();
                        }
                    } else {
                        // Builds one message line per invalid field; children whose tag is not a
                        // CreateAccountFields are skipped.
                        StringBuilder requiredMessages = new StringBuilder();
                        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                            View v = fieldContainer.getChildAt(i);
                            Object tag = v.getTag();
                            if (tag instanceof CreateAccountViewDomain.CreateAccountFields) {
                                CreateAccountViewDomain.CreateAccountFields field = (CreateAccountViewDomain.CreateAccountFields) tag;
                                if (v instanceof CreateAccountFieldView) {
                                    // A field is highlighted only if it is invalid and does not
                                    // hide validation, yet its required message is still listed
                                    // below even when validation is hidden.
                                    boolean invalidFieldView = !field.isValid() && !field.hideValidation();
                                    ((CreateAccountFieldView) v).setFieldViewAsInvalid(invalidFieldView);
                                }

                                if (!field.isValid()) {
                                    requiredMessages.append(getString(field.getRequiredMessageResource()));
                                    requiredMessages.append("\n");
                                }
                            }
                        }

                        ApplicationException appException = new ApplicationException(
                                getString(R.string.create_account_invalid_fields, requiredMessages.toString()));
                        getDialogHelper().showErrorDialog(getString(R.string.create_account_invalid_fields_title), appException);
                    }
                }

            }
        });
    }

    /**
     * The progress dialog shown here is hidden by asyncAddOrUpdateClientsRequestFinished or its
     * error counterpart.
     */
    private void sendInfoToServer() {
        getDialogHelper().showModalProgressDialog();
        domain.execAsyncAddOrUpdateClientRequest(true);
    }

    @Override
    protected void initialSetup() {
        // Clears widgets from an earlier fill so fields are not added twice when setup runs again;
        // the progress dialog is hidden once the fetch succeeds or fails.
        fieldContainer.removeAllViews();
        domain.fetchCreateAccountInfo();

        getDialogHelper().showModalProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending domain requests are cancelled here, so the progress dialog is hidden directly
        // instead of waiting for their callbacks.
        getDialogHelper().hideModalProgressDialog();

        domain.cancelRequests();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the widgets' current values into the client before storing it, so unsaved edits
        // survive recreation.
        domain.updateClientWithFieldValues(modifiedClient);
        outState.putParcelable(SAVED_MODIFIED_CLIENT, modifiedClient);
    }

    @Override
    public void requiredFieldsFetched(List<CreateAccountViewDomain.CreateAccountFields> fields) {

        // Keeps a client restored from saved state; only a fresh start reads the client from the
        // credentials manager.
        if (modifiedClient == null) {
            CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
            modifiedClient = credentialsManager.getClient();
        }
        // Pushes the client's values into the field descriptors, which the branches below read
        // back through getInfo().getValue().
        domain.updateFieldValuesWithClient(modifiedClient);

        // Each field builds its own widget; some need extra data, and some add a header row first
        // so the header sits above the widget.
        for (CreateAccountViewDomain.CreateAccountFields field : fields) {
            View view = field.createWidgetView(getActivity());

            if (field.equals(CreateAccountViewDomain.CreateAccountFields.ReferredBy)) {
                CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;
                v.setStringItems(domain.getReferralOptions());
                v.setWidgetValue(CreateAccountViewDomain.CreateAccountFields.ReferredBy.getInfo().getValue());
            } else if (field.equals(CreateAccountViewDomain.CreateAccountFields.HomeLocation)) {
                CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;

                // Each location becomes an item that shows its name and stores its id as text, for
                // example id 12 stored as "12".
                List<CreateAccountFieldSpinner.FieldSpinnerItem> spinnerItems = new ArrayList<>();
                for (Location location : domain.getAvailableHomeLocations()) {
                    CreateAccountFieldSpinner.FieldSpinnerItem spinnerItem = new CreateAccountFieldSpinner.FieldSpinnerItem();
                    spinnerItem.setName(location.getName());
                    spinnerItem.setValue(String.valueOf(location.getId()));

                    spinnerItems.add(spinnerItem);
                }

                v.setItems(spinnerItems);
                v.setWidgetValue(CreateAccountViewDomain.CreateAccountFields.HomeLocation.getInfo().getValue());
            } else if (field.equals(CreateAccountViewDomain.CreateAccountFields.BirthDate)) {
                Calendar birthDate = Calendar.getInstance();
                // The stored birth date is read as yyyy-MM-dd, for example "1990-04-21"; if
                // parsing fails, birthDate keeps the current date and only an error is logged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    birthDate.setTime(sdf.parse(CreateAccountViewDomain.CreateAccountFields.BirthDate.getInfo().getValue()));
                } catch (ParseException e) {
                    Timber.e("Failed to parse birthdate");
                }

                ((CreateAccountFieldDate) view).setDialogHelper(getDialogHelper());
                ((CreateAccountFieldDate) view).setDefaultDate(birthDate);
                ((CreateAccountFieldDate) view).updateDialogListener();
            } else if (field.equals(CreateAccountViewDomain.CreateAccountFields.EmergencyContactInfoName)) {
                // The emergency contact section gets a header row, added before the name widget.
                View v = getActivity().getLayoutInflater().inflate(R.layout.appointment_header_row, fieldContainer, false);
                ((TextView) v.findViewById(android.R.id.text1)).setText(R.string.create_account_label_emergency_contact_info_header);
                fieldContainer.addView(v);
            } else if (field.equals(CreateAccountViewDomain.CreateAccountFields.LiabilityRelease)) {
                // The liability release gets its own header, and its widget shows the agreement
                // text from the domain's liability info.
                View headerRow = getActivity().getLayoutInflater().inflate(R.layout.appointment_header_row, fieldContainer, false);
                ((TextView) headerRow.findViewById(android.R.id.text1)).setText(R.string.create_account_label_liability_release);
                fieldContainer.addView(headerRow);

                CreateAccountFieldAgreeText v = (CreateAccountFieldAgreeText) view;
                v.setAgreementText(domain.getLiabilityInfo().getLiabilityCopy());
            }

            // When createWidgetView returns null, no widget is added, but any header row above was
            // already added.
            if (view != null) {
                fieldContainer.addView(view);
            }
        }
        // Closes the progress dialog opened in initialSetup.
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void requiredFieldsEndedWithErrors(Exception exception) {
        // A failed fetch leaves the form empty and shows the error.
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showErrorDialog(exception);
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response) {
        getDialogHelper().hideModalProgressDialog();

        // On success, confirming the dialog pops the navigation stack with the argument 4095.
        if (response.isSuccess()) {
            getDialogHelper().showSuccessDialog(getString(R.string.profile_updatemyinfo_success),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((MainNavigationActivity) getActivity()).popFragmentStack(4095);
                        }
                    });
        } else {
            // A server-side failure is turned into readable text from the response and wrapped in
            // the update-error message.
            String errorMsg = getString(response.getHumanizedMessageResource());
            getDialogHelper().showErrorDialog(
                    new ApplicationException(getString(R.string.profile_updatemyinfo_error_updating, errorMsg)));
        }
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception exception) {
        // A transport failure shows the generic connection error, since there is no response to
        // describe.
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }
}
