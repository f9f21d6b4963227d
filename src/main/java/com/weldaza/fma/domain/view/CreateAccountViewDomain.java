/*
 * Runs an account-creation form: it tracks a fixed set of form fields with their required flags
 * and current values, learns from the server which fields are required, copies values between the
 * form and a Client, and submits the result. fetchCreateAccountInfo resets every field and starts
 * the locations, liability and required-fields requests; the required-fields response may start a
 * referral-types request, and each response sets its own done flag. Once all four flags are set,
 * the listener gets either the list of required fields or an error. Field state lives in the
 * CreateAccountFields enum constants, so it is shared by every instance of this class and is reset
 * at construction and at each fetch. Submission sends only the required fields' values, stores the
 * returned client and, for a new account, fetches a user token before reporting success.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.model.LiabilityInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.model.views.createaccount.ValidateBoolean;
import com.weldaza.fma.model.views.createaccount.ValidateEmptyText;
import com.weldaza.fma.model.views.createaccount.ValidateNull;
import com.weldaza.fma.model.views.createaccount.ValidateTextEmail;
import com.weldaza.fma.model.views.createaccount.ValidateTextPassword;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientReferralTypesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLiabilityInfoSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetRequiredClientFieldsRequest;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCheckbox;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldGender;
import com.weldaza.fma.views.widgets.CreateAccountFieldLength50;
import com.weldaza.fma.views.widgets.CreateAccountFieldName;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.fma.views.widgets.CreateAccountFieldPostalCode;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Holds the in-flight requests so each can be replaced or cancelled, and reports progress and
 * results through a CreateAccountViewListener.
 */
public class CreateAccountViewDomain extends ViewDomain {

    /**
     * Server names of client fields; the first twelve are matched against the required-fields
     * response, and USERNAME is the key added to the submit parameters when a password is
     * required.
     */
    private static final String IS_MALE = "IsMale";
    private static final String ADDRESS_LINE = "AddressLine1";
    private static final String CITY = "City";
    private static final String STATE = "State";
    private static final String POSTAL_CODE = "PostalCode";
    private static final String WORK_PHONE = "WorkPhone";
    private static final String HOME_PHONE = "HomePhone";
    private static final String MOBILE_PHONE = "MobilePhone";
    private static final String BIRTH_DATE = "BirthDate";
    private static final String REFERRED_BY = "ReferredBy";
    private static final String EMERG_CONTACT = "EmergContact";
    private static final String MIDDLE_NAME = "MiddleName";
    private static final String USERNAME = "Username";

    /**
     * Each request is kept so that starting a new one of the same kind, or cancelRequests, can
     * cancel the earlier one first.
     */
    private AsyncGetRequiredClientFieldsRequest asyncGetRequiredClientFieldsRequest;
    private AsyncAddOrUpdateClientRequest asyncAddOrUpdateClientsRequest;
    private AsyncGetClientReferralTypesRequest asyncGetClientReferralTypesRequest;
    private AsyncGetLocationsRequest mAsyncGetLocationsRequest;
    private AsyncGetLiabilityInfoSQLRequest asyncGetLiabilityInfoSQLRequest;

    /**
     * Source of the current client for pre-filling and sending, and where the created client,
     * username and token are stored.
     */
    private CredentialsManager credentialsManager;

    /**
     * When true, Password and ConfirmPassword are required and submission adds a Username
     * parameter; when false, both password fields are marked not required.
     */
    private boolean requirePassword;
    private CreateAccountViewListener listener;

    // Tells whether the State field is required or not
    private boolean isStateRequired = false;

    /**
     * One flag per startup request; didAllRequestsFinish needs all four set before the listener is
     * told the required fields are ready.
     */
    private boolean isClientReferralRequestDone = false;
    private boolean isRequiredClientFieldsRequestDone = false;
    private boolean isLiabilityInfoRequestDone = false;
    private boolean isGetLocationsRequestDone = false;

    /**
     * Set from the liability response and cleared on its error; callListener treats null as a
     * failure.
     */
    private LiabilityInfo liabilityInfo;
    /**
     * Referral types offered for ReferredBy; filled only when the server lists ReferredBy as
     * required, and emptied on a referral error.
     */
    private List<String> referralOptions = new ArrayList<String>();
    /**
     * Home locations offered for HomeLocation; filled only when the home-location customization is
     * on.
     */
    private List<Location> availableHomeLocations = new ArrayList<Location>();

    /**
     * Same as the three-argument constructor with requirePassword false, so both password fields
     * end up not required.
     */
    public CreateAccountViewDomain(CredentialsManager credentialsManager, CreateAccountViewListener listener) {
        this(credentialsManager, false, listener);
    }

    /**
     * Stores the collaborators, then resets the shared field state so values left by an earlier
     * instance are cleared.
     */
    public CreateAccountViewDomain(CredentialsManager credentialsManager, boolean requirePassword, CreateAccountViewListener listener) {
        this.credentialsManager = credentialsManager;
        this.listener = listener;
        this.requirePassword = requirePassword;
        // Must run after requirePassword is set, because it copies that flag into the Password and
        // ConfirmPassword required flags.
        resetFieldValues();
    }

    /**
     * Cancels and drops each outstanding request; fields already null are skipped, so calling it
     * twice is harmless.
     */
    public void cancelRequests() {
        if (asyncGetRequiredClientFieldsRequest != null) {
            asyncGetRequiredClientFieldsRequest.cancel();
            asyncGetRequiredClientFieldsRequest = null;
        }
        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
            asyncAddOrUpdateClientsRequest = null;
        }
        if (asyncGetClientReferralTypesRequest != null) {
            asyncGetClientReferralTypesRequest.cancel();
            asyncGetClientReferralTypesRequest = null;
        }
        if (mAsyncGetLocationsRequest != null) {
            mAsyncGetLocationsRequest.cancel();
            mAsyncGetLocationsRequest = null;
        }
        if (asyncGetLiabilityInfoSQLRequest != null) {
            asyncGetLiabilityInfoSQLRequest.cancel();
            asyncGetLiabilityInfoSQLRequest = null;
        }
    }

    /**
     * Clears the four done flags so a new fetch has to complete all its requests again, then
     * restores every field.
     */
    private void resetFieldValues() {
        isClientReferralRequestDone = false;
        isGetLocationsRequestDone = false;
        isLiabilityInfoRequestDone = false;
        isRequiredClientFieldsRequestDone = false;

        // Restores the original required flags and clears the values
        for (CreateAccountFields field : CreateAccountFields.values()) {
            // EmailOptIn starts as the text "false" rather than empty, matching the checkbox's
            // unchecked state; every other field starts empty.
            if (CreateAccountFields.EmailOptIn.equals(field)) {
                field.info.setValue("false");
            } else {
                field.info.setValue("");
            }
            // Undoes any required flag raised by an earlier server response, e.g. AddressLine1
            // goes back to false.
            field.setRequired(field.getOriginalRequiredValue());
        }

        // Applied after the loop so the password fields follow requirePassword instead of their
        // declared default of true.
        CreateAccountFields.Password.setRequired(requirePassword);
        CreateAccountFields.Password.info.setValue("");
        CreateAccountFields.ConfirmPassword.setRequired(requirePassword);
        CreateAccountFields.ConfirmPassword.info.setValue("");
    }

    /**
     * Pre-fills the form from the stored client; with no stored client an empty Client is used,
     * which leaves most fields as they are.
     */
    public void updateFieldValuesWithClient() {
        Client client = credentialsManager.getClient();
        if (client == null) {
            client = new Client();
        }

        updateFieldValuesWithClient(client);
    }

    /**
     * Copies client values only into fields the user has not filled: a field is overwritten only
     * when its value is empty, null or the text "false".
     */
    public void updateFieldValuesWithClient(final Client client) {
        if (client == null) {
            return;
        }

        final CreateAccountFields[] fields = CreateAccountFields.values();
        for (CreateAccountFields field : fields) {
            // The "false" check lets a stored opt-in or release replace the default unchecked
            // value; e.g. FirstName "Ann" is kept, while EmailOptIn "false" takes the client's
            // "True" as "true".
            if (TextUtils.isEmpty(field.getInfo().getValue()) || field.getInfo().getValue().equals("false")) {
                switch (field) {
                    case EmailOptIn:
                        // Lower-cased so a stored "True" becomes the "true" the checkbox and
                        // Boolean parsing expect; a missing value becomes "false".
                        field.getInfo().setValue(client.getEmailOptIn() != null ? client.getEmailOptIn().toLowerCase() : "false");
                        break;
                    case Email:
                        field.getInfo().setValue(client.getEmail());
                        break;
                    case FirstName:
                        field.getInfo().setValue(client.getFirstName());
                        break;
                    case MiddleName:
                        field.getInfo().setValue(client.getMiddleName());
                        break;
                    case LastName:
                        field.getInfo().setValue(client.getLastName());
                        break;
                    case Gender:
                        if (client.getGender() != null) {
                            // A null gender leaves the field unchanged instead of writing null.
                            field.getInfo().setValue(client.getGender().toLowerCase());
                        }
                        break;
                    case AddressLine1:
                        field.getInfo().setValue(client.getAddressLine1());
                        break;
                    case Country:
                        field.getInfo().setValue(client.getCountry());
                        break;
                    case City:
                        field.getInfo().setValue(client.getCity());
                        break;
                    case State:
                        field.getInfo().setValue(client.getState());
                        break;
                    case PostalCode:
                        field.getInfo().setValue(client.getPostalCode());
                        break;
                    case MobilePhone:
                        field.getInfo().setValue(client.getMobilePhone());
                        break;
                    case HomePhone:
                        field.getInfo().setValue(client.getHomePhone());
                        break;
                    case WorkPhone:
                        field.getInfo().setValue(client.getWorkPhone());
                        break;
                    case BirthDate:
                        if (client.getBirthDate() != null) {
                            // Dates are stored in the field as yyyy-MM-dd in the US locale, the
                            // same pattern updateClientWithFieldValues parses, e.g. 15 April 1990
                            // becomes "1990-04-15".
                            SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String dateString = formatter.format(client.getBirthDate());
                            field.getInfo().setValue(dateString);
                        }
                        break;
                    case ReferredBy:
                        field.getInfo().setValue(client.getReferredBy());
                        break;
                    case EmergencyContactInfoName:
                        field.getInfo().setValue(client.getEmergencyContactInfoName());
                        break;
                    case EmergencyContactInfoRelationship:
                        field.getInfo().setValue(client.getEmergencyContactInfoRelationship());
                        break;
                    case EmergencyContactInfoPhone:
                        field.getInfo().setValue(client.getEmergencyContactInfoPhone());
                        break;
                    case HomeLocation:
                        Integer locationID = null;
                        if (client.getHomeLocation() != null) {
                            locationID = client.getHomeLocation().getId();
                        }
                        // The field holds the location id as decimal text, e.g. id 12 becomes
                        // "12"; no home location gives null.
                        field.getInfo().setValue(locationID != null ? String.valueOf(locationID) : null);
                        break;
                    case LiabilityRelease:
                        // A null release becomes "false"; otherwise Boolean.toString gives "true"
                        // or "false".
                        String liabilityRelease = client.getLiabilityRelease() != null ? client.getLiabilityRelease().toString() : "false";
                        field.getInfo().setValue(liabilityRelease);
                        break;
                }
            }
        }
    }

    /**
     * Updates the given client with the values set by the user via view.
     *
     * @param client the client you want to update.
     * @return Returns null if you pass in null for the client.  Otherwise,
     * returns the passed in instance of the client.
     */
    public Client updateClientWithFieldValues(final Client client) {
        if (client == null) {
            return null;
        }

        final CreateAccountFields[] fields = CreateAccountFields.values();
        for (CreateAccountFields field : fields) {
            // A required State without a value is sent as an empty state
            if (isStateRequired && field.equals(CreateAccountFields.State) &&
                    field.getInfo().getValue() == null) {
                client.setState("");
            }

            // Empty or null field values are skipped, so the client's existing value for that
            // field is left untouched.
            if (field.getInfo().getValue() == null || "".equals(field.getInfo().getValue())) {
                continue;
            }

            switch (field) {
                case EmailOptIn:
                    client.setEmailOptIn(field.getInfo().getValue());
                    break;
                case Email:
                    client.setEmail(field.getInfo().getValue());
                    break;
                case FirstName:
                    client.setFirstName(field.getInfo().getValue());
                    break;
                case MiddleName:
                    client.setMiddleName(field.getInfo().getValue());
                    break;
                case LastName:
                    client.setLastName(field.getInfo().getValue());
                    break;
                case Gender:
                    client.setGender(field.getInfo().getValue());
                    break;
                case AddressLine1:
                    client.setAddressLine1(field.getInfo().getValue());
                    break;
                case Country:
                    client.setCountry(field.getInfo().getValue());
                    break;
                case City:
                    client.setCity(field.getInfo().getValue());
                    break;
                case State:
                    client.setState(field.getInfo().getValue());
                    break;
                case PostalCode:
                    client.setPostalCode(field.getInfo().getValue());
                    break;
                case MobilePhone:
                    client.setMobilePhone(field.getInfo().getValue());
                    break;
                case HomePhone:
                    client.setHomePhone(field.getInfo().getValue());
                    break;
                case WorkPhone:
                    client.setWorkPhone(field.getInfo().getValue());
                    break;
                case BirthDate:
                    try {
                        // Parses the yyyy-MM-dd text written by the form or by
                        // updateFieldValuesWithClient.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date birthDate = formatter.parse(field.getInfo().getValue());
                        client.setBirthDate(birthDate);
                    } catch (ParseException e) {
                        // On a bad date the error is logged and the client's birth date stays as
                        // it was; the loop goes on with the next field.
                        Timber.e("Failed to parse birthdate");
                    }
                    break;
                case ReferredBy:
                    client.setReferredBy(field.getInfo().getValue());
                    break;
                case EmergencyContactInfoName:
                    client.setEmergencyContactInfoName(field.getInfo().getValue());
                    break;
                case EmergencyContactInfoRelationship:
                    client.setEmergencyContactInfoRelationship(field.getInfo().getValue());
                    break;
                case EmergencyContactInfoPhone:
                    client.setEmergencyContactInfoPhone(field.getInfo().getValue());
                    break;
                case HomeLocation:
                    Location chosenLocation = new Location();
                    // Only the id is set on a fresh Location; the text must be a whole number,
                    // since Integer.valueOf throws NumberFormatException otherwise.
                    chosenLocation.setId(Integer.valueOf(field.getInfo().getValue()));
                    client.setHomeLocation(chosenLocation);
                    break;
                case LiabilityRelease:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    client.setLiabilityRelease(Boolean.valueOf(field.getInfo().getValue()));
                    break;
            }
        }

        return client;
    }

    /**
     * Reset comes first so the done flags and required flags are cleared before any response can
     * set them; the three requests then run at once, and the referral request may follow from the
     * required-fields response.
     */
    public void fetchCreateAccountInfo() {
        resetFieldValues();
        lookupForLocations();
        lookForLiabilityInfo();
        lookForRequiredClientFields();
    }

    /**
     * When the home-location customization is off, no request is made and its flag is set at once,
     * so completion does not wait on it.
     */
    private void lookupForLocations() {
        if (ApplicationConstants.CUSTOMIZATIONS_HOME_LOCATION_REQUIRED) {
            isGetLocationsRequestDone = false;
            if (mAsyncGetLocationsRequest != null) {
                mAsyncGetLocationsRequest.cancel();
            }

            mAsyncGetLocationsRequest = new AsyncGetLocationsRequest(new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    availableHomeLocations.clear();
                    handleFailedRequest(error);
                }
            }, new Listener<GetLocationsResponse>() {

                @Override
                public void onResponse(GetLocationsResponse response) {
                    availableHomeLocations.clear();
                    availableHomeLocations.addAll(response.getLocations());

                    // The guard lets only the first successful response trigger the completion
                    // check; later ones just refresh the list.
                    if (!isGetLocationsRequestDone) {
                        isGetLocationsRequestDone = true;
                        checkForRequestCompletion();
                    }
                }
            });
            mAsyncGetLocationsRequest.execute();
        } else {
            // Just mark this as true if we don't need it
            isGetLocationsRequestDone = true;
        }
    }

    /**
     * Called only from the required-fields response when ReferredBy is required, so until that
     * response arrives its done flag stays false and completion waits.
     */
    private void lookupReferredByFields() {

        // If ReferredBy is listed twice, the earlier referral request is cancelled and a new one
        // started.
        if (asyncGetClientReferralTypesRequest != null) {
            asyncGetClientReferralTypesRequest.cancel();
        }
        asyncGetClientReferralTypesRequest = new AsyncGetClientReferralTypesRequest(new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                referralOptions.clear();
                handleFailedRequest(error);
            }
        }, new Listener<GetClientReferralTypesResponse>() {

            @Override
            public void onResponse(GetClientReferralTypesResponse response) {
                referralOptions.clear();
                referralOptions.addAll(response.getClientReferralTypes());

                // As with locations, only the first successful response marks the flag and checks
                // completion.
                if (!isClientReferralRequestDone) {
                    isClientReferralRequestDone = true;
                    checkForRequestCompletion();
                }
            }
        });
        asyncGetClientReferralTypesRequest.execute();
    }

    /**
     * Always requested; its response decides whether LiabilityRelease becomes required.
     */
    private void lookForLiabilityInfo() {
        if (asyncGetLiabilityInfoSQLRequest != null) {
            asyncGetLiabilityInfoSQLRequest.cancel();
        }
        asyncGetLiabilityInfoSQLRequest = new AsyncGetLiabilityInfoSQLRequest(new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                liabilityInfo = null;
                handleFailedRequest(error);
            }
        }, new Listener<GetLiabilityInfoResponse>() {

            @Override
            public void onResponse(GetLiabilityInfoResponse response) {
                liabilityInfo = response.getLiabilityInfo();
                // A release is required only when the liability feature is enabled; otherwise
                // LiabilityRelease keeps its declared false.
                if (liabilityInfo.isEnabled()) {
                    CreateAccountFields.LiabilityRelease.setRequired(true);
                }

                // Set unconditionally, so a repeated response runs the completion check again.
                isLiabilityInfoRequestDone = true;
                checkForRequestCompletion();
            }
        });
        asyncGetLiabilityInfoSQLRequest.execute();
    }

    /**
     * Raises the required flag of each field the server lists; names not matched here leave their
     * fields at their declared defaults.
     */
    private void lookForRequiredClientFields() {
        if (asyncGetRequiredClientFieldsRequest != null) {
            asyncGetRequiredClientFieldsRequest.cancel();
        }
        asyncGetRequiredClientFieldsRequest = new AsyncGetRequiredClientFieldsRequest(new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleFailedRequest(error);
            }
        }, new Listener<GetRequiredClientFieldsResponse>() {

            @Override
            public void onResponse(GetRequiredClientFieldsResponse response) {
                boolean isReferredRequired = false;

                List<String> requiredFields = response.getRequiredClientFields();

                // Matching is exact and case-sensitive; e.g. "EmergContact" makes all three
                // emergency-contact fields required, and "IsMale" makes Gender required.
                for (String field : requiredFields) {
                    if (ADDRESS_LINE.equals(field)) {
                        CreateAccountFields.AddressLine1.setRequired(true);
                    } else if (STATE.equals(field)) {
                        isStateRequired = true;
                        CreateAccountFields.State.setRequired(true);
                    } else if (CITY.equals(field)) {
                        CreateAccountFields.City.setRequired(true);
                    } else if (POSTAL_CODE.equals(field)) {
                        CreateAccountFields.PostalCode.setRequired(true);
                    } else if (HOME_PHONE.equals(field)) {
                        CreateAccountFields.HomePhone.setRequired(true);
                    } else if (MIDDLE_NAME.equals(field)) {
                        CreateAccountFields.MiddleName.setRequired(true);
                    } else if (BIRTH_DATE.equals(field)) {
                        CreateAccountFields.BirthDate.setRequired(true);
                    } else if (MOBILE_PHONE.equals(field)) {
                        CreateAccountFields.MobilePhone.setRequired(true);
                    } else if (WORK_PHONE.equals(field)) {
                        CreateAccountFields.WorkPhone.setRequired(true);
                    } else if (EMERG_CONTACT.equals(field)) {
                        CreateAccountFields.EmergencyContactInfoName.setRequired(true);
                        CreateAccountFields.EmergencyContactInfoPhone.setRequired(true);
                        CreateAccountFields.EmergencyContactInfoRelationship.setRequired(true);
                    } else if (IS_MALE.equals(field)) {
                        CreateAccountFields.Gender.setRequired(true);
                    } else if (REFERRED_BY.equals(field)) {
                        // Referral types are fetched only when ReferredBy is required, because
                        // callListener needs a non-empty list only in that case.
                        isReferredRequired = true;
                        CreateAccountFields.ReferredBy.setRequired(true);
                        lookupReferredByFields();
                    }
                }

                // Without ReferredBy, any earlier referral request is cancelled and its flag set,
                // so completion no longer waits for it.
                if (!isReferredRequired) {
                    // We won't need to request this, so let's cancel it
                    if (asyncGetClientReferralTypesRequest != null) {
                        asyncGetClientReferralTypesRequest.cancel();
                    }

                    // We're not going to make this request, so mark it as done
                    isClientReferralRequestDone = true;
                }

                // While this request's own flag is unset, didAllRequestsFinish returns false, so
                // the first response here sets the flag and checks completion.
                if (!didAllRequestsFinish()) {
                    isRequiredClientFieldsRequestDone = true;
                    checkForRequestCompletion();
                }
            }
        });
        asyncGetRequiredClientFieldsRequest.execute();
    }

    /**
     * A failure of any startup request cancels all the others, so at most one failure normally
     * reaches the listener.
     */
    private void handleFailedRequest(Exception error) {
        cancelRequests();

        if (listener != null) {
            if (error == null){
                // A null error, as sent by callListener, is replaced with the app's
                // network-operation error message so the listener always gets an exception.
                error = new Exception(Application.getInstance().getString(R.string.network_operation_error));
            }
            listener.requiredFieldsEndedWithErrors(error);
        }
    }

    /**
     * True only when all four startup requests are done or marked as not needed; the read happens
     * under this instance's monitor.
     */
    private synchronized boolean didAllRequestsFinish() {
        return isClientReferralRequestDone &&
                isRequiredClientFieldsRequestDone &&
                isLiabilityInfoRequestDone &&
                isGetLocationsRequestDone;
    }

    /**
     * Called by each response handler after it sets its flag; only the call that finds all four
     * flags set goes on to callListener.
     */
    private void checkForRequestCompletion() {
        if (didAllRequestsFinish()) {
            callListener();
        }
    }

    /**
     * Even with every request done, the data must be usable: a required ReferredBy with no
     * referral options, or no liability info, is reported as a failure.
     */
    private void callListener() {
        if ((CreateAccountFields.ReferredBy.isRequired() && referralOptions.isEmpty()) || liabilityInfo == null) {
            handleFailedRequest(null);
        } else {
            listener.requiredFieldsFetched(getRequiredFields());
        }
    }

    /**
     * Returns the fields whose required flag is set, in enum declaration order, e.g. FirstName,
     * LastName, Email, then Country, with both password fields only when requirePassword is true.
     */
    private List<CreateAccountFields> getRequiredFields() {
        List<CreateAccountFields> fields = new ArrayList<CreateAccountFields>();

        for (final CreateAccountFields createAccountField : CreateAccountFields.values()) {
            if (createAccountField.isRequired()) {
                fields.add(createAccountField);
            }
        }

        return fields;
    }

    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    public List<String> getReferralOptions() {
        return referralOptions;
    }

    public List<Location> getAvailableHomeLocations() {
        return availableHomeLocations;
    }

    /**
     * Uses the non-short-circuit &= so the validator of every required field runs even after one
     * fails; optional fields are not validated.
     */
    public boolean validateFields() {
        boolean valid = true;
        for (CreateAccountFields field : getRequiredFields()) {
            valid &= field.isValid();
        }
        return valid;
    }

    /**
     * Submits as a new account: no client object is sent and a token is fetched on success.
     */
    public void execAsyncAddOrUpdateClientRequest() {
        execAsyncAddOrUpdateClientRequest(false);
    }

    /**
     * Builds the parameters from the required fields, cancelling any earlier submit first so only
     * the latest response is handled.
     */
    public void execAsyncAddOrUpdateClientRequest(final boolean sendClient) {
        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
        }
        Map<String, String> params = new HashMap<String, String>();

        // Each required field's value goes in under its parameter name, which is the enum
        // constant's name, e.g. "FirstName"; optional fields are not sent.
        for (CreateAccountFields field : getRequiredFields()) {
            CreateAccountFieldInfo info = field.getInfo();
            params.put(info.getParameterName(), info.getValue());
        }

        // With a password, the email doubles as the username and the confirmation value is not
        // sent.
        if (requirePassword) {

            params.put(USERNAME, CreateAccountFields.Email.info.getValue());
            params.remove(CreateAccountFields.ConfirmPassword.info.getParameterName());
        }

        // With sendClient, the stored client goes with the request; otherwise null is passed.
        Client clientToSend = null;
        if (sendClient) {
            clientToSend = credentialsManager.getClient();
        }

        asyncAddOrUpdateClientsRequest = new AsyncAddOrUpdateClientRequest(clientToSend,
                params,
                false,
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared so a later cancelRequests does not try to cancel a finished
                        // request.
                        asyncAddOrUpdateClientsRequest = null;
                        if (listener != null) {
                            listener.asyncAddOrUpdateClientsRequestFinishedWithErrors(error);
                        }
                    }
                }, new Listener<AddOrUpdateClientResponse>() {

                    @Override
                    public void onResponse(final AddOrUpdateClientResponse response) {
                        Client client = response.getClient();
                        // The client and username are stored, and the token fetched, only when
                        // the response reports success; a refusal goes to the listener as is.
                        if (response.isSuccess()) {
                            credentialsManager.setClient(client);
                            credentialsManager.setClientUsername(CreateAccountFields.Email.getInfo().getValue());
                        }
                        asyncAddOrUpdateClientsRequest = null;
                        // The credentials are read from the fields when the response arrives, so
                        // they are the values the user had entered at that moment.
                        final String username = CreateAccountFields.Email.getInfo().getValue();
                        final String password = CreateAccountFields.Password.getInfo().getValue();
                        // The token is fetched for the site held by the shared CredentialsManager
                        // instance, which may be a different object from credentialsManager.
                        final String subscriberId = CredentialsManager.getInstance().getGymCredentials().getSiteid();

                        // Updates and refusals report straight away; only a successful new-account
                        // submit goes on to fetch a token first.
                        if (sendClient || !response.isSuccess()) {
                            if (listener != null) {
                                listener.asyncAddOrUpdateClientsRequestFinished(response);
                            }
                        } else {
                            // Signs the new user in with the entered email and password, so the
                            // listener hears of success only once the token is stored.
                            MbDataService.getServiceInstance()
                                    .loadTokenService()
                                    .getUserSubscriberToken(username, password, subscriberId, new Listener<Token>() {
                                        @Override
                                        public void onResponse(Token subscriberToken) {
                                            CredentialsManager.getInstance()
                                                    .setTokenForSite(subscriberId, subscriberToken);
                                            // The token is stored for the site and also set on
                                            // MBAuth before the listener is told.
                                            MBAuth.setToken(subscriberToken);

                                            if (listener != null) {
                                                listener.asyncAddOrUpdateClientsRequestFinished(response);
                                            }

                                        }
                                    }, new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On a token failure the client just stored is cleared
                                            // again, so the account is not kept as signed in, and
                                            // the token error is passed to the listener.
                                            CredentialsManager.getInstance().setClient(null);
                                            if (listener != null) {
                                                listener.asyncAddOrUpdateClientsRequestFinishedWithErrors(error);
                                            }
                                        }
                                    });
                        }
                    }
                });
        asyncAddOrUpdateClientsRequest.execute();
    }

    /**
     * One constant per form field; each owns its current value, label, validator and widget type.
     * Enum constants exist once, so this state is shared by every CreateAccountViewDomain
     * instance.
     */
    public enum CreateAccountFields {
        FirstName(R.string.create_account_label_first_name,
                R.string.create_account_label_first_name,
                CreateAccountFieldName.class,
                true),
        MiddleName(R.string.create_account_label_middle_name,
                R.string.create_account_label_middle_name,
                CreateAccountFieldName.class,
                false),
        LastName(R.string.create_account_label_last_name,
                R.string.create_account_label_last_name,
                CreateAccountFieldName.class,
                true),
        Email(R.string.create_account_label_email,
                R.string.create_account_label_email,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                true,
                new ValidateTextEmail(),
                R.string.create_account_email_validation_error),
        Password(R.string.create_account_label_password,
                R.string.create_account_label_password,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                true),
        /**
         * Its validator is handed Password's info object to compare against; this works because
         * Password is declared earlier and is therefore already built.
         */
        ConfirmPassword(R.string.create_account_label_confirmpassword,
                R.string.create_account_label_confirmpassword,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                true,
                new ValidateTextPassword(Password.getInfo()),
                R.string.create_account_password_validation_error),
        /**
         * Required by default with a validator that accepts the field, so it is always sent; its
         * value stays "true" or "false".
         */
        EmailOptIn(R.string.create_account_label_email_optin,
                R.string.create_account_label_email_optin,
                CreateAccountFieldCheckbox.class,
                true,
                new ValidateNull()),
        /**
         * Required only when the home-location customization is on, the same condition that
         * decides whether locations are fetched.
         */
        HomeLocation(R.string.create_account_label_homelocation,
                R.string.create_account_label_homelocation,
        CreateAccountFieldSpinner.class,
                ApplicationConstants.CUSTOMIZATIONS_HOME_LOCATION_REQUIRED),
        Gender(R.string.create_account_label_gender,
                R.string.create_account_label_gender,
                CreateAccountFieldGender.class,
                false),
        AddressLine1(R.string.create_account_label_address_line1,
                R.string.create_account_label_address_line1,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                false),
        City(R.string.create_account_label_city,
                R.string.create_account_label_city,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                false),
        State(R.string.create_account_label_state,
                R.string.create_account_label_state,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                false),
        Country(R.string.create_account_label_country,
                R.string.create_account_label_country,
                CreateAccountFieldText.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                true),
        PostalCode(R.string.create_account_label_postal_code,
                R.string.create_account_label_postal_code,
                CreateAccountFieldPostalCode.class,
                false),
        MobilePhone(R.string.create_account_label_mobile_phone,
                R.string.create_account_label_mobile_phone,
                CreateAccountFieldPhoneNumber.class,
                false),
        HomePhone(R.string.create_account_label_home_phone,
                R.string.create_account_label_home_phone,
                CreateAccountFieldPhoneNumber.class,
                false),
        WorkPhone(R.string.create_account_label_work_phone,
                R.string.create_account_label_work_phone,
                CreateAccountFieldPhoneNumber.class,
                false),
        BirthDate(R.string.create_account_label_birth_date,
                R.string.create_account_label_birth_date,
                CreateAccountFieldDate.class,
                false,
                new ValidateBirthDate()),
        ReferredBy(R.string.create_account_label_referred_by,
                R.string.create_account_label_referred_by,
                CreateAccountFieldSpinner.class,
                false),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_info_name,
                R.string.create_account_label_emergency_contact_info_name,
                CreateAccountFieldLength50.class,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                false),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_info_relationship,
                R.string.create_account_label_emergency_contact_info_relationship,
                CreateAccountFieldLength50.class,
                false),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_info_phone,
                R.string.create_account_label_emergency_contact_info_phone,
                CreateAccountFieldPhoneNumber.class,
                false),
        LiabilityRelease(R.string.create_account_label_liability_release,
                R.string.create_account_label_liability_release,
                CreateAccountFieldAgreeText.class,
                false,
                new ValidateBoolean());

        /**
         * Holds the current value plus label, hint and parameter name; widgets are given this same
         * object, so their edits land here.
         */
        private CreateAccountFieldInfo info;
        private boolean required;
        /**
         * The declared default, used by resetFieldValues to undo flags raised by server responses.
         */
        private boolean originalRequiredValue;
        private boolean hideValidation;
        /**
         * Widget class created through its public constructor taking a Context in
         * createWidgetView.
         */
        private Class<? extends CreateAccountFieldView<?>> viewTypeClass;
        /**
         * Defaults to ValidateEmptyText unless a constructor supplies another.
         */
        private ValidateField<CreateAccountFieldInfo> validator;
        /**
         * Defaults to the label resource; Email and ConfirmPassword pass their own validation
         * message.
         */
        private int requiredMessageResource;

        /**
         * The input type if it's a CreateAccountFieldText
         */
        private int inputType = -1;

        /**
         * Base constructor that every other constructor chains to; the parameter name is the
         * constant's own name, e.g. "PostalCode".
         */
        CreateAccountFields(int labelResource, int hintResource, Class<? extends CreateAccountFieldView<?>> viewClass, boolean required) {
            this.required = required;
            this.originalRequiredValue = required;
            this.viewTypeClass = viewClass;
            info = new CreateAccountFieldInfo();
            info.setHint(hintResource);
            info.setLabel(labelResource);
            info.setParameterName(this.name());
            validator = new ValidateEmptyText();
            this.requiredMessageResource = labelResource;
        }

        /**
         * Adds a custom validator in place of the empty-text default.
         */
        CreateAccountFields(int labelResource,
                                   int hintResource,
                                   Class<? extends CreateAccountFieldView<?>> viewClass,
                                   boolean required,
                                   ValidateField<CreateAccountFieldInfo> validator) {
            this(labelResource, hintResource, viewClass, required);
            this.validator = validator;
        }

        /**
         * For text widgets, stores an android.text.InputType mask applied when the widget is
         * created.
         */
        CreateAccountFields(int labelResource,
                                   int hintResource,
                                   Class<? extends CreateAccountFieldText> viewClass,
                                   int inputType,
                                   boolean required) {
            this(labelResource, hintResource, viewClass, required);
            this.inputType = inputType;
        }

        /**
         * Adds both a custom validator and a custom required-message resource.
         */
        CreateAccountFields(int labelResource,
                                   int hintResource,
                                   Class<? extends CreateAccountFieldView<?>> viewClass,
                                   boolean required,
                                   ValidateField<CreateAccountFieldInfo> validator,
                                   int requiredMessageResource) {
            this(labelResource, hintResource, viewClass, required, validator);
            this.requiredMessageResource = requiredMessageResource;
        }

        /**
         * Text widget with an input type and a custom validator.
         */
        CreateAccountFields(int labelResource,
                                   int hintResource,
                                   Class<CreateAccountFieldText> viewClass,
                                   int inputType,
                                   boolean required,
                                   ValidateField<CreateAccountFieldInfo> validator) {
            this(labelResource, hintResource, viewClass, inputType, required);
            this.validator = validator;
        }

        /**
         * Text widget with input type, validator and required-message resource, as used by Email
         * and ConfirmPassword.
         */
        CreateAccountFields(int labelResource,
                                   int hintResource,
                                   Class<CreateAccountFieldText> viewClass,
                                   int inputType,
                                   boolean required,
                                   ValidateField<CreateAccountFieldInfo> validator,
                                   int requiredMessageResource) {
            this(labelResource, hintResource, viewClass, inputType, required, validator);
            this.requiredMessageResource = requiredMessageResource;
        }

        /**
         * Creates this field's widget by reflection; if the widget class has no public Context
         * constructor or creating it throws, the stack trace is printed and null is returned.
         */
        public View createWidgetView(Context ctx) {
            // The value is read before setInfo so the widget is shown with the value held at this
            // moment.
            String value = info.getValue();
            CreateAccountFieldView<?> view = null;

            if (viewTypeClass != null) {
                try {
                    Constructor<?> constructor = viewTypeClass.getConstructor(Context.class);
                    view = (CreateAccountFieldView<?>) constructor.newInstance(ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (view != null) {
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setInfo(info);
                // Only text widgets take an input type, and -1 means none was given.
                if (view instanceof CreateAccountFieldText && inputType >= 0) {
                    ((CreateAccountFieldText)view).setInputType(inputType);
                }
                // The tag carries the enum constant so code holding the view can find its field.
                view.setTag(this);
                view.setWidgetValue(value);
            }

            return view;
        }

        public CreateAccountFieldInfo getInfo() {
            return info;
        }


        /**
         * Reflects the declared default as changed by resetFieldValues and the liability and
         * required-fields responses.
         */
        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Flag only stored and returned here.
         */
        public boolean hideValidation() {
            return hideValidation;
        }

        public void setHideValidation(boolean hideValidation) {
            this.hideValidation = hideValidation;
        }

        /**
         * Runs this field's validator on its current info; validateFields calls it only for
         * required fields.
         */
        public boolean isValid() {
            return this.validator.validate(this.info);
        }

        /**
         * Returns the declared default, not the current flag.
         */
        public boolean getOriginalRequiredValue() {
            return originalRequiredValue;
        }

        public int getRequiredMessageResource() {
            return requiredMessageResource;
        }

        public void setRequiredMessageResource(int requiredMessageResource) {
            this.requiredMessageResource = requiredMessageResource;
        }
    }

    /**
     * Callbacks for the startup fetch and for submission; each operation ends in exactly one of
     * its pair of callbacks unless cancelled.
     */
    public interface CreateAccountViewListener {

        /**
         * Receives the required fields in enum order once every startup request is done and the
         * referral and liability data are usable.
         */
        void requiredFieldsFetched(List<CreateAccountFields> requiredFields);

        /**
         * Receives the first startup failure, or a network-error exception when the fetched data
         * is unusable.
         */
        void requiredFieldsEndedWithErrors(Exception error);

        /**
         * Receives a submit error or a token-fetch error after an account was created.
         */
        void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception error);

        /**
         * Receives the submit response, whether or not it reports success; after a successful
         * new-account submit it comes only once the token is stored.
         */
        void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response);
    }
}
