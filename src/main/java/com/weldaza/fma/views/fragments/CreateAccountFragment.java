/*
 * Builds a sign-up form whose fields are fetched again on every resume, then validates what was
 * typed and sends a create-or-update client request. The CreateAccountViewDomain made in onCreate
 * holds the field values and runs both requests. It reports back through the four listener
 * callbacks below. modifiedClient carries the typed values across recreation: it is seeded from
 * saved state or the arguments, copied into the fields when they arrive, and refreshed from the
 * fields before state is saved. A modal progress dialog is shown before each request and hidden in
 * each callback and in onPause.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountViewListener;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner.FieldSpinnerItem;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Create Account fragment, Handles invalid fields, or validate age errors
 * 
 */
public class CreateAccountFragment extends FMAFragment implements CreateAccountViewListener {
	/**
	 * Packs the optional client whose values pre-fill the form. onCreateView reads it back with
	 * getSerializable only when there is no saved state.
	 */
	public static CreateAccountFragment newInstance(Client client) {
		final CreateAccountFragment fragment = new CreateAccountFragment();
		final Bundle args = new Bundle();
		args.putSerializable(ARG_MATCHED_CLIENT, client);
		fragment.setArguments(args);
		return fragment;
	}

	public static final String ARG_MATCHED_CLIENT = "CreateAccountFragment.ARG_MATCHED_CLIENT";
    public static final int ACCOUNT_CREATED = 114;
	/**
	 * Key under which modifiedClient is stored as a Parcelable in saved instance state.
	 */
	private static final String SAVED_MODIFIED_CLIENT = "SAVED_MODIFIED_CLIENT";

	private CreateAccountViewDomain domain;

	/**
	 * Client mirrored to and from the form fields. It stays null until set from saved state or
	 * arguments, or created in requiredFieldsFetched.
	 */
	private Client modifiedClient;

	/**
	 * Holds one view per fetched field plus section headers. Children tagged with a
	 * CreateAccountFields are read back in onCreateAccountClick to mark invalid fields.
	 */
	private ViewGroup fieldContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CredentialsManager credentialsManager = CredentialsManager.getInstance();
		domain = new CreateAccountViewDomain(credentialsManager, true, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_create_account, container, false);

		fieldContainer = (ViewGroup) v.findViewById(R.id.field_container);

		Button createAccount = (Button) v.findViewById(R.id.create_account);
		createAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCreateAccountClick();
			}
		});
		FMAButtonHelper.setButtonBackgroundColor(createAccount, ContextCompat.getColor(getContext(),
				R.color.successAction));

		// Where the studios have several studio ids, the account may exist at another one: it can
		// be looked up there by the names typed here (the same offer as on a failed login).
		if (ApplicationConstants.CUSTOMIZATIONS_SHOW_CREATE_ACCOUNT_ON_LOGIN_ERROR
				&& getFMAApplication().hasManyStudiosWithDifferentStudioID()) {
			Button findAccount = (Button) v.findViewById(R.id.find_account);
			findAccount.setVisibility(View.VISIBLE);
			FMAButtonHelper.setButtonBackgroundColor(findAccount, ContextCompat.getColor(getContext(),
					R.color.neutralAction));
			findAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onFindAccountClick();
				}
			});
		}

		// Saved state is checked first, so values typed before a rotation are not replaced by the
		// original matched client.
		if (savedInstanceState != null) {
			modifiedClient = savedInstanceState.getParcelable(SAVED_MODIFIED_CLIENT);
		} else {
			final Bundle args = getArguments();
			if (args != null && args.containsKey(ARG_MATCHED_CLIENT)) {
				modifiedClient = (Client) args.getSerializable(ARG_MATCHED_CLIENT);
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The field widgets are rebuilt on every resume; without clearing, coming back to this
		// screen would add a second copy of each field.
		fieldContainer.removeAllViews();
		domain.fetchCreateAccountInfo();
		// The dialog stays up until requiredFieldsFetched or requiredFieldsEndedWithErrors hides
		// it.
		getDialogHelper().showModalProgressDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Copies the current widget values into modifiedClient before it is stored, so the
		// restored form shows what was typed rather than the client as it was first loaded.
		domain.updateClientWithFieldValues(modifiedClient);
		outState.putParcelable(SAVED_MODIFIED_CLIENT, modifiedClient);
	}

	@Override
	public void onPause() {
		super.onPause();

		getDialogHelper().hideModalProgressDialog();
		// The field fetch is restarted in onResume, so cancelling here drops only the request in
		// flight.
		domain.cancelRequests();
	}

	/**
	 * Basically, validate fields, and process errors if any, to show a success
	 * dialog on server response
	 */
	private void onCreateAccountClick() {
		hideKeyboard();

		// The age check runs only once the general validation has passed, and only when the birth
		// date is a required field.
		if (domain.validateFields()) {
			ApplicationException ex;
			if (CreateAccountFields.BirthDate.isRequired()
					&& !ValidateBirthDate.validateAge(CreateAccountFields.BirthDate.getInfo())) {
				ex = new ApplicationException(getString(R.string.create_account_birthday_validation_error));
				getDialogHelper().showErrorDialog(ex);
			} else {
				sendInfoToServer();
			}

		} else {
			// Collects one line per invalid field; for example, two invalid fields give "A\nB\n",
			// which is placed into the invalid-fields message.
			final StringBuilder requiredMessages = new StringBuilder();

			for (int i = 0; i < fieldContainer.getChildCount(); i++) {
				final View v = fieldContainer.getChildAt(i);
				final Object tag = v.getTag();
				if (tag instanceof CreateAccountFields) {
					final CreateAccountFields field = (CreateAccountFields) tag;

					if (v instanceof CreateAccountFieldView) {
                        // hideValidation suppresses only the invalid marking of the widget; the
                        // field's required message is still added below.
                        boolean invalid = !field.isValid() && !field.hideValidation();

						((CreateAccountFieldView) v).setFieldViewAsInvalid(invalid);
					}

					if (!field.isValid()) {
						requiredMessages.append(getString(field.getRequiredMessageResource()));
						requiredMessages.append("\n");
					}
				}
			}

			ApplicationException ex;
			ex = new ApplicationException(getString(R.string.create_account_invalid_fields,
                    requiredMessages.toString()));
			getDialogHelper().showErrorDialog(getString(R.string.create_account_invalid_fields_title), ex);
		}
	}

	/**
	 * Searches another studio for an account with the first and last names of the form.
	 */
	private void onFindAccountClick() {
		hideKeyboard();

		// Only the two names are checked, not the whole form, because they are all the lookup
		// receives; they are trimmed before being passed on.
		if (CreateAccountFields.FirstName.isValid() && CreateAccountFields.LastName.isValid()) {
			((FMAActivity) getActivity()).addFragmentToStack(LocationPickerFragment.newInstance(
					CreateAccountFields.FirstName.getInfo().getValue().trim(),
					CreateAccountFields.LastName.getInfo().getValue().trim()));
		} else {
			// The message names both fields even when only one of them is invalid.
			ApplicationException ex = new ApplicationException(getString(R.string.create_account_invalid_fields,
					getString(R.string.create_account_label_first_name) + "\n"
							+ getString(R.string.create_account_label_last_name)));
			getDialogHelper().showErrorDialog(getString(R.string.create_account_invalid_fields_title), ex);
		}
	}

	/**
	 * Requests the server to create the account
	 */
	private void sendInfoToServer() {
		// The dialog is hidden by whichever of the two add-or-update callbacks runs.
		getDialogHelper().showModalProgressDialog();
		domain.execAsyncAddOrUpdateClientRequest();
	}

	@Override
	public void requiredFieldsFetched(List<CreateAccountFields> fields) {
		// With no argument and no saved state, a blank client gives updateFieldValuesWithClient
		// something to read.
		if (modifiedClient == null) {
			modifiedClient = new Client();
		}

		domain.updateFieldValuesWithClient(modifiedClient);

		// Widgets are added in the order the fields were fetched. Headers are added before their
		// field's own view, so they appear above it.
		for (CreateAccountFields field : fields) {
			View view = field.createWidgetView(getActivity());
			if (field.equals(CreateAccountFields.ReferredBy)) {
				CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;
				v.setStringItems(domain.getReferralOptions());
				v.setWidgetValue(CreateAccountFields.ReferredBy.getInfo().getValue());

			} else if (field.equals(CreateAccountFields.HomeLocation)) {
				CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;
				// Each location becomes an item labelled with its name and valued with its id as
				// text; for example, id 12 gives value "12", which setWidgetValue then matches
				// against the stored HomeLocation value.
				List<FieldSpinnerItem> spinnerItems = new ArrayList<FieldSpinnerItem>();
				for (Location location : domain.getAvailableHomeLocations()) {
					FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
					spinnerItem.setName(location.getName());
					spinnerItem.setValue(String.valueOf(location.getId()));
					spinnerItems.add(spinnerItem);
				}
				v.setItems(spinnerItems);
				v.setWidgetValue(CreateAccountFields.HomeLocation.getInfo().getValue());

			} else if (field.equals(CreateAccountFields.BirthDate)) {
                // Defaults to the current time. If the stored value does not parse as yyyy-MM-dd,
                // the error is only logged and the picker opens on the current date.
                Calendar birthDate = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    birthDate.setTime(sdf.parse(CreateAccountFields.BirthDate.getInfo().getValue()));
                } catch (ParseException e){
                    Timber.e("Failed to parse birthdate");
                }
				((CreateAccountFieldDate) view).setDialogHelper(getDialogHelper());
                ((CreateAccountFieldDate) view).setDefaultDate(birthDate);
				((CreateAccountFieldDate) view).updateDialogListener();

			} else if (field.equals(CreateAccountFields.EmergencyContactInfoName)) {
				// The emergency contact section gets a header row placed just before its name
				// field.
				final View v = getActivity().getLayoutInflater()
						.inflate(R.layout.appointment_header_row, fieldContainer, false);
				((TextView) v.findViewById(android.R.id.text1))
						.setText(R.string.create_account_label_emergency_contact_info_header);
				fieldContainer.addView(v);

			} else if (field.equals(CreateAccountFields.LiabilityRelease)) {
				// The liability release gets a header row, then its agreement text comes from the
				// domain's liability info.
				final View header = getActivity().getLayoutInflater()
						.inflate(R.layout.appointment_header_row, fieldContainer, false);
				((TextView) header.findViewById(android.R.id.text1))
						.setText(R.string.create_account_label_liability_release);
				fieldContainer.addView(header);

				CreateAccountFieldAgreeText v = (CreateAccountFieldAgreeText) view;
				v.setAgreementText(domain.getLiabilityInfo().getLiabilityCopy());
			}

			// fields without a widget view are skipped
			if (view != null) {
				fieldContainer.addView(view);
			}

		}

		// Closes the dialog opened in onResume once every widget has been added.
		getDialogHelper().hideModalProgressDialog();
	}

	@Override
	public void requiredFieldsEndedWithErrors(Exception exception) {
		getDialogHelper().hideModalProgressDialog();
		getDialogHelper().showErrorDialog(exception);
	}

	@Override
	public void asyncAddOrUpdateClientsRequestFinished(final AddOrUpdateClientResponse response) {
		getDialogHelper().hideModalProgressDialog();

        Timber.d("Account created ? %1$s", String.valueOf(response.isSuccess()));

        // Analytics parameters are gathered in both branches and tracked once at the end.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("API response Status", response.getStatus());

		if (response.isSuccess()) {
            // Concatenating with "" turns a null email into the text "null" instead of storing
            // null.
            parameters.put("clientEmail", response.getClient().getEmail() + "");
            parameters.put("createAccount", "" + true);

			// Alert dialog with a success msg, then finish the activity
			CharSequence title = getString(R.string.dialog_success_title);			
			CharSequence message = getString(R.string.profile_create_account_success);		
			getDialogHelper().showSuccessDialog(title, message, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports RESULT_OK to the calling activity only after the user dismisses the
                    // success dialog.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });

		} else {
			// A localized, humanized message is preferred. The server's merged error text is used
			// only when the resource is empty_message.
			final int stringResource = response.getHumanizedMessageResource();
			String errorMsg = response.getMergedErrors();
			if (stringResource != R.string.empty_message) {
				errorMsg = getString(stringResource);
			}
			parameters.put("APIMsg", response.getMessage());
			final ApplicationException ex = new ApplicationException(getString(R.string.create_account_error,
					errorMsg));
			getDialogHelper().showErrorDialog(ex);
		}

		// Runs for success and failure alike, but not when the request ends in
		// asyncAddOrUpdateClientsRequestFinishedWithErrors.
		AnalyticsManager.getInstance().trackEvent("AddOrUpdateClients", parameters);
	}

	@Override
	public void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception exception) {
		getDialogHelper().hideModalProgressDialog();
		getDialogHelper().showErrorDialog(exception);
	}

}
