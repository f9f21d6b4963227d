/*
 * Lets the signed-in client replace the credit card on file. The form is first filled from the
 * cached Client's name and address, while an AsyncGetClientsRequest fetches the stored card to
 * show as a summary. On save the inputs are checked locally, the password is checked with
 * AsyncValidateLoginRequest, and only after that succeeds does AsyncAddOrUpdateClientRequest send
 * a Client carrying just its id and the new card. Each of the three request fields holds at most
 * one pending request and is cancelled in onPause. The typed card survives recreation through the
 * saved instance state, and initialSetup reapplies it instead of refetching.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.dialogs.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileUpdateCCFragment extends ProfileAbstractFragment {
	
	/**
	 * Bundle key under which onSaveInstanceState stores the card built from the inputs and
	 * onCreate reads it back.
	 */
	private static final String SAVED_UPDATED_CC = "SAVED_UPDATED_CC";
	
	private AsyncGetClientsRequest asyncGetClientsRequest;
	private AsyncValidateLoginRequest asyncValidateLoginRequest;
	private AsyncAddOrUpdateClientRequest asyncAddOrUpdateClientsRequest;
	
    private EditText billingAddress;
    private EditText postalCode;
    private EditText city;
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText password;
    /**
     * Chosen expiry as a calendar on the last day of its month; it also seeds the date picker when
     * the picker opens.
     */
    private Calendar expirationDateCal;
    /**
     * Zero-padded month such as "07" and the year as text, set only when changeDate accepts a
     * date; these fields, not the expiry text box, go into the card that is sent.
     */
    private String selectedExpDateMonth;
    private String selectedExpDateYear;
    private ClientCreditCard updatedClientCC;
    /**
     * Format for the expiry text box, e.g. month index 6 of year 2030 shows as "07/2030".
     */
    private final SimpleDateFormat formatterMMYYYY = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
    /**
     * Kept in a field so the same listener can be reattached to a picker dialog that survives
     * recreation, as done at the end of onCreateView.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            changeDate(dayOfMonth, monthOfYear, year);
        }
    };
	private TextView storedCCInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// restore from the saved instance
		if (savedInstanceState != null) {
			// A restored card makes initialSetup reuse these values instead of refetching the
			// stored card.
			this.updatedClientCC = savedInstanceState.getParcelable(SAVED_UPDATED_CC);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_profile_update_cc, container, false);
		
		storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);
		
	    Button updateButton = (Button) v.findViewById(R.id.update);
	    
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        billingAddress = (EditText) v.findViewById(R.id.billing_address);
        city = (EditText) v.findViewById(R.id.city);
        postalCode = (EditText) v.findViewById(R.id.postal_code);
        password = (EditText) v.findViewById(R.id.password);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		     storedCCInfo.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		}

		// The helper's watcher formats the number as it is typed; the layout is forced left to
		// right so the digits keep their order in right-to-left locales.
		CreditCardHelper.attachTextWatcher(cardNumber);
		ViewCompat.setLayoutDirection(cardNumber, ViewCompat.LAYOUT_DIRECTION_LTR);


        // Not focusable, so tapping opens the date picker through the click listener rather than
        // the keyboard.
        cardExpirationDate.setFocusable(false);

        updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateCCOnFile();
			}
		});
		
		cardExpirationDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // On the first open the picker starts at today.
                if(expirationDateCal==null) {
                    expirationDateCal = Calendar.getInstance();
                }
                getDialogHelper().showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, expirationDateCal, mDateSetListener);   // modal dialog
            }
		});

        // Set button background color
        FMAButtonHelper.setButtonBackgroundColor(updateButton, ContextCompat.getColor(getContext(),R.color.successAction));

        // Reattach the date listener to an already shown date picker dialog, e.g. after an orientation change
        DialogFragment df = getDialogHelper().getExpDatePickerDialog();
        if(df!=null && df instanceof DateDialogFragment) {
            ((DateDialogFragment) df).setDateChangeListener(mDateSetListener);
        }

    	return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the updated CC in case it's changed
		this.updatedClientCC = createClientCreditCardWithInputInfo();
		outState.putParcelable(SAVED_UPDATED_CC, this.updatedClientCC);
	}
	
	private void updateFields(final ClientCreditCard ccInfo) {
        cardHolderName.setText(ccInfo.getCardHolder());
        billingAddress.setText(ccInfo.getAddress());
        city.setText(ccInfo.getCity());
        postalCode.setText(ccInfo.getPostalCode());
        // For the placeholder card made by createClientCreditCard this is null, so the number
        // field starts empty.
        cardNumber.setText(ccInfo.getLastFour());
        
        // Potential NumberFormatException here...
        // Be generous with default values unless we want to throw errors...
        int month;
        int year;
        try {
        	// e.g. "07" becomes 6 for the Calendar API; a null or non-numeric month or year, as on
        	// the placeholder card, throws NumberFormatException and falls back to the current
        	// month and year.
        	month = Integer.parseInt(ccInfo.getExpMonth())-1; // Calendar months start at 0
            year = Integer.parseInt(ccInfo.getExpYear());
        } catch(NumberFormatException e) {
        	// Just use current month/year as default for now
            Calendar c = Calendar.getInstance();
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
        }
        
        // Set the date of the calendar and the text
        changeDate(1, month, year);
	}
	
	/**
	 * Updates the fields brought in from the Client object. Used for subsequent update requests.
	 */
	private void updateFieldsWithMBOClientData() {
		final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
		final Client mboClient = credentialsManager.getClient();
		updateFields(createClientCreditCard(mboClient));
	}

	@Override
	public void initialSetup() {
		// No saved card means a fresh screen: fill from the cached client and fetch the stored
		// card. A saved card means recreation: reapply the typed values and show the summary from
		// the cached client without a network call.
		if (this.updatedClientCC == null) {
			// Start by populating the known Client data
			updateFieldsWithMBOClientData();
			// Update with any stored credit card info
			asyncGetClientStoredCard();
		} else {
			// There's already been an update at this point, so just use those values
			final Client storedClientData = getFMAApplication().getCredentialsManager().getClient();
	        updateFields(this.updatedClientCC);
	        updateStoredCCInfo(storedClientData.getClientCreditCard());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (asyncGetClientsRequest != null) {
			asyncGetClientsRequest.cancel();
			asyncGetClientsRequest = null;
		}
		
		if (asyncValidateLoginRequest != null) {
			asyncValidateLoginRequest.cancel();
			asyncValidateLoginRequest = null;
		}
		
		if (asyncAddOrUpdateClientsRequest != null) {
			asyncAddOrUpdateClientsRequest.cancel();
			asyncAddOrUpdateClientsRequest = null;
		}
		
		getDialogHelper().hideModalProgressDialog();
	}

    private static Calendar expirationToCal(final int month, final int year) {
        // CAL MONTHS START AT 0!!

        // Get calendar
        final Calendar calendar = new GregorianCalendar(year, month, 1);
        // The constructor gives midnight on day 1, and this moves it to the month's last day; e.g.
        // month 1 (February) becomes day 29 in a leap year and day 28 otherwise.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        return calendar;
    }

    private void changeDate(int day, int month, int year) {
        expirationDateCal = expirationToCal(month, year);
        // A date is rejected when midnight on the last day of its month is already past; the alert
        // is shown and the text, month and year fields keep their previous values.
        if(expirationDateCal.before(Calendar.getInstance())) {
            getDialogHelper().showAlertDialog(android.R.string.dialog_alert_title, R.string.dialog_expiration_date_invalid);
        } else {
            final String formattedDate = formatterMMYYYY.format(expirationDateCal.getTime());
            cardExpirationDate.setText(formattedDate);
            // Converted back to 1-based and padded to two digits, e.g. 6 becomes "07"; Locale.US
            // keeps the digits in ASCII whatever the device locale.
            selectedExpDateMonth = String.format(Locale.US, "%02d", (month+1));
            selectedExpDateYear = Integer.toString(year);
        }
    }

	/*//////////////////////////////////////////////////
	/////// Update the credit card on file
	//////////////////////////////////////////////////*/
	protected void updateCCOnFile() {
		
		hideKeyboard();
		
		StringBuilder errorStringBuilder = new StringBuilder();
		// All failed checks are collected into one newline-separated message, so the user sees
		// every problem in a single dialog.
		if(password.getText().toString().trim().length() == 0) {
			errorStringBuilder.append(getString(R.string.profile_update_cc_password_error));
		}
		if (cardNumber.getText().toString().replace(" ", "").length() == 0) {
			if (errorStringBuilder.length() > 0) {
				errorStringBuilder.append("\n");
			}
			errorStringBuilder.append(getString(R.string.profile_update_cc_card_error));
		}
		else if (!CreditCardHelper.luhnTest(cardNumber.getText().toString().replace(" ", ""))) {
			if (errorStringBuilder.length() > 0) {
				errorStringBuilder.append("\n");
			}
			errorStringBuilder.append(getString(R.string.checkout_cc_number_invalid));
		}
		// Only the presence of expiry text is checked here; its validity was already enforced by
		// changeDate when the date was picked.
		if (cardExpirationDate.getText().toString().trim().length() == 0) {
			if (errorStringBuilder.length() > 0) {
				errorStringBuilder.append("\n");
			}
			errorStringBuilder.append(getString(R.string.dialog_expiration_date_invalid));
		}
		if (errorStringBuilder.length() > 0) {
			final ApplicationException e = new ApplicationException(errorStringBuilder.toString());
			getDialogHelper().showErrorDialog(getString(R.string.dialog_validation_error_title), e);
		} else {
			//VALIDATE password, and then save
			asyncValidateLogin();
		}
	}
	
	/**
	 * Make the request to get the captured CC information (to be obscured on the screen)
	 */
	private void asyncGetClientStoredCard() {
		if (asyncGetClientsRequest != null) {
			asyncGetClientsRequest.cancel();
		}
		final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
		credentialsManager.getClient().getId();
		
		// The first argument's meaning is not visible here; the response replaces the cached
		// client on success.
		asyncGetClientsRequest = new AsyncGetClientsRequest(true, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				updateStoredCCInfo(null);
				asyncGetClientsRequest = null;
				
				getDialogHelper().hideModalProgressDialog();
				getDialogHelper().showErrorDialog(error);
			}
		}, new Response.Listener<GetClientsResponse>() {
			@Override
			public void onResponse(GetClientsResponse response) {
				getDialogHelper().hideModalProgressDialog();
				asyncGetClientsRequest = null;
				ClientCreditCard clientCC = null;
				
				// On failure the cached client is left unchanged and the summary falls back to the
				// no-card text, since clientCC stays null.
				if(response.isSuccess()) {
					// Update main client object
                    getFMAApplication().getCredentialsManager().setClient(response.getClient());
					clientCC = response.getClient().getClientCreditCard();
				}

                updateStoredCCInfo(clientCC);
			}
		});
		
		// Block UI
		getDialogHelper().showModalProgressDialog(R.string.checkout_retrieving_user_info);
		asyncGetClientsRequest.execute();
	}
	
	/**
	 * Helper to format the stored CC information for the UI.
	 */
	protected void updateStoredCCInfo(ClientCreditCard clientCC) {
		// A null card, or one that fails hasValidFields, shows the no-card message instead of a
		// summary.
		if (clientCC != null && clientCC.hasValidFields()) {
            final StringBuilder sb = new StringBuilder(
                            getString(R.string.stored_cc_info_name_on_card, clientCC.getCardHolder()))
                    .append("\n")
                    .append(getString(R.string.stored_cc_info, clientCC.getCardType(), clientCC.getLastFour(),
                            clientCC.getExpMonth(), clientCC.getExpYear()));
            storedCCInfo.setText(sb);
            // Adds the card type's symbol at the end edge of the summary text.
            CreditCardHelper.setCardSymbol(storedCCInfo, clientCC.getCardType(), Gravity.END);
		} else {
			storedCCInfo.setText(R.string.profile_update_cc_no_card);
		}
	}
	
	
	/**
	 * Create a fake ClientCreditCard to populate the fields.
	 * The rest of the info should be brought back in when the actual stored cc call is made.
	 */
	private ClientCreditCard createClientCreditCard(final Client mboClient) {
		final ClientCreditCard ccInfo = new ClientCreditCard();
        // Holder name is built as first name, a space, then last name; the card-specific fields
        // are left null so updateFields falls back to the current month and year.
        ccInfo.setCardHolder(String.format("%1$s %2$s", mboClient.getFirstName(), mboClient.getLastName()));
        ccInfo.setAddress(mboClient.getAddressLine1());
        ccInfo.setCity(mboClient.getCity());
        ccInfo.setPostalCode(mboClient.getPostalCode());
        ccInfo.setCardType(null);
        ccInfo.setLastFour(null);
        ccInfo.setExpMonth(null);
        ccInfo.setExpYear(null);
        return ccInfo;
	}
	
	/**
	 * @return a ClientCreditCard object with current user input info, ready for an AddOrUpdateClient request
	 */
	private ClientCreditCard createClientCreditCardWithInputInfo() {
        final ClientCreditCard ccInfo = new ClientCreditCard();
        ccInfo.setExpMonth(selectedExpDateMonth);
        ccInfo.setExpYear(selectedExpDateYear);
        // Spaces from the formatting watcher are stripped; the whole typed number goes into this
        // field.
        ccInfo.setLastFour(cardNumber.getText().toString().replace(" ", ""));
        ccInfo.setCardHolder(cardHolderName.getText().toString());
        ccInfo.setAddress(billingAddress.getText().toString());
        ccInfo.setCity(city.getText().toString());
        ccInfo.setPostalCode(postalCode.getText().toString());
        return ccInfo;
	}
	
	/**
	 * Make the request to validate login.  If valid, kick off the update request.
	 */
	protected void asyncValidateLogin() {
		if (asyncValidateLoginRequest != null) {
			asyncValidateLoginRequest.cancel();
		}
		
		final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
		final Client client = credentialsManager.getClient();
		String username = credentialsManager.getClientUsername();
		
		// If there's no username in storage, use the email address
		if (username == null || "".equals(username)) {
			username = client.getEmail();
		}
		
		asyncValidateLoginRequest = new AsyncValidateLoginRequest(
				username, 
				password.getText().toString(), 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						asyncValidateLoginRequest = null;
						
		                getDialogHelper().hideModalProgressDialog();

                        // Stays -1 when there is no HTTP response, such as on a timeout, and is
                        // then passed into the generic error.
                        int statusCode = -1;
                        if(error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }

                        // Customize error messages
                        final ApplicationException exception;
                        // Only this status gets the friendly invalid-login message; every other
                        // code shows the error's own message with the code attached.
                        if(statusCode == AsyncValidateLoginRequest.INVALID_PASSWORD_STATUS_CODE) {
                            exception = new ApplicationException(getContext().getString(R.string.dialog_invalid_login_message), error);
                        } else {
                            exception = new ApplicationException(error.getMessage(), error, String.valueOf(statusCode), error.getMessage());
                        }
                        getDialogHelper().showErrorDialog(getString(R.string.dialog_invalid_login_title),exception);
					}
		},
				new Response.Listener<ValidateLoginResponse>() {
					@Override
					public void onResponse(ValidateLoginResponse response) {
						asyncValidateLoginRequest = null;
						
						// We can assume success for now..otherwise go to error listener
						
						getDialogHelper().hideModalProgressDialog();
		                // Chained here so the card is only sent after the password has been
		                // accepted.
		                execAsyncAddOrUpdateClientRequest();

					}
		});
		asyncValidateLoginRequest.execute();
		getDialogHelper().showModalProgressDialog(R.string.checkout_validating);
	}


    /**
     * Make the update client request with a client object that only has the credit card field set
     */
	public void execAsyncAddOrUpdateClientRequest() {
		getDialogHelper().showModalProgressDialog();
		
		if (asyncAddOrUpdateClientsRequest != null) {
			asyncAddOrUpdateClientsRequest.cancel();
		}
		
		// A new Client carrying only the current id and the new card, so no other profile fields
		// are sent.
		final Client updateClientCC = new Client();
		final String currentClientID = getFMAApplication().getCredentialsManager().getClientId();
		updateClientCC.setId(currentClientID);

		final ClientCreditCard ccInfo = createClientCreditCardWithInputInfo();
		
		// Only the credit card info is set on the client to update
		updateClientCC.setClientCreditCard(ccInfo);
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("ClientCreditCard", "");
		
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final String sendEmailPreferenceKey = getString(R.string.preference_key_email_confirmation);
		// The email-confirmation preference counts as on when it has never been set.
		final boolean sendEmail = preference.getBoolean(sendEmailPreferenceKey, true);
		
		asyncAddOrUpdateClientsRequest = new AsyncAddOrUpdateClientRequest(updateClientCC, params, sendEmail, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				asyncAddOrUpdateClientsRequest = null;
				
				getDialogHelper().showErrorDialog(error);
				getDialogHelper().hideModalProgressDialog();
			}
		}, new Response.Listener<AddOrUpdateClientResponse>() {
			@Override
			public void onResponse(AddOrUpdateClientResponse response) {
				getDialogHelper().hideModalProgressDialog();
				if (response.isSuccess()) {
					getDialogHelper().showSuccessDialog(getString(R.string.profile_updatemyinfo_success), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// refresh the fields and go back in the fragment stack
									updateFieldsWithMBOClientData();
                                    ((MainNavigationActivity) getActivity()).popFragmentStack(4095);
								}
							});
				} else {
					String errorMsg = getString(response.getHumanizedMessageResource());

                    // Takes the first server message, if any; a detail mentioning "required" is shown
                    // as a missing-fields message.
                    String errorDetail = response.getClient() != null && !response.getClient().getMessages().isEmpty()
                            ? response.getClient().getMessages().get(0) : null;
                    // Only the first server message is checked; one containing "required" replaces
                    // the humanized message with the missing-fields text.
                    if (!TextUtils.isEmpty(errorDetail) && errorDetail.contains("required")) {
                        errorMsg = getString(R.string.profile_missing_required_fields);
                    }

                    ApplicationException e = new ApplicationException(getString(R.string.profile_updatemyinfo_error_updating, errorMsg));
                    getDialogHelper().showErrorDialog(e);
				}
				// Cleared after both the success and failure branches so onPause won't cancel a
				// request that has already finished.
				asyncAddOrUpdateClientsRequest = null;
			}
		});
		asyncAddOrUpdateClientsRequest.execute();
	}
}
