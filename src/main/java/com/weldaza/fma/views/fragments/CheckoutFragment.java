/*
 * Runs the payment step for a set of selected services, which may be tied to a class, an
 * appointment or an enrollment schedule. On each resume it fills the cardholder name and postal
 * code from the signed-in client. It then fetches the accepted card types and the client's stored
 * card, and the stored card decides whether the stored-card panel or the new-card form is shown.
 * The displayed total and the amount sent at checkout both come from grandTotal, which prices each
 * service with promo and tax and may subtract the account balance. Checkout sends either the typed
 * card or the stored card's last four digits. A reply with a positive penny difference sends a
 * second checkout for that amount, and success opens the booked item's detail screen or returns to
 * the root.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetAcceptedCardTypeRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the focus listener so that leaving any of the four card fields trims its text through
 * updateFieldStates.
 */
public class CheckoutFragment extends FMAFragment implements View.OnFocusChangeListener {

    // region Constants

    public static final String ARG_SERVICES = "CheckoutFragment.ARG_SERVICES";
    public static final String ARG_USE_ACCOUNT_BALANCE = "CheckoutFragment.ARG_USE_ACCOUNT_BALANCE";
    public static final String ARG_CLASS = "CheckoutFragment.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "CheckoutFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "CheckoutFragment.ARG_APPOINTMENT";
    public static final String ARG_CLASS_SCHEDULE = "CheckoutFragment.ARG_CLASS_SCHEDULE";

    /**
     * Keys for state kept across recreation; the booking targets are also saved under their ARG_
     * keys, so onCreate can read them back from either bundle.
     */
    private static final String CLIENT_CC_SAVED_STATE = "CheckoutFragment.CLIENT_CC_SAVED_STATE";
    private static final String VALID_CC_SAVED_STATE = "CheckoutFragment.VALID_CC_SAVED_STATE";
    private static final String INFO_RETRIEVED_SAVED_STATE = "CheckoutFragment.INFO_RETRIEVED_SAVED_STATE";

    // endregion Constants

    // region Members

    private ArrayList<Service> selectedServices;
    /**
     * Read only from the arguments, never from saved state; when true, grandTotal(true) subtracts
     * a positive account balance, and the flag is also sent with the checkout request.
     */
    private boolean useAccountBalance;

    /**
     * At most one of classToBook, appointmentToBook and enrollmentClassScheduleToBook is used
     * after a successful checkout; they are checked in that order, so the first non-null one picks
     * the detail screen.
     */
    private ClassData classToBook;
    private boolean isForWaitlist;

    private Appointment appointmentToBook;
    private ClassSchedule enrollmentClassScheduleToBook;

    /**
     * Formats the chosen expiry for display as a two-digit month and four-digit year, so March
     * shows as 03/ followed by the year.
     */
    private final SimpleDateFormat formatterMMYYYY = new SimpleDateFormat("MM/yyyy", Locale.getDefault());


    /**
     * One-based month and full year as strings, set only by changeDate when a valid expiry is
     * picked and null before that; the new-card checkout sends them unchanged.
     */
    private String selectedExpDateMonth;
    private String selectedExpDateYear;

    /**
     * The stored card from the client lookup, or null when the client has none or no lookup has
     * succeeded; non-null makes updateUI show the stored-card panel.
     */
    private ClientCreditCard clientCC;
    /**
     * Null means the types were never fetched or the last fetch failed, which makes
     * asyncGetAcceptedCard request them again on the next resume.
     */
    private ArrayList<String> cardTypes;
    /**
     * Set to true only after a successful client lookup; together with clientCC it stops
     * asyncGetClientStoredCard from asking again after a resume or a recreation.
     */
    private boolean infoRetrieved;

    private DialogHelper dialogHelper;

    // region Views

    private CheckBox useStoredCC;

    private ViewGroup useStoredCCView;
    private ViewGroup newBillingCCView;
    private TextView storedCCInfo;
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText postalCode;
    private TextView acceptedCards;

    // endregion Views

    // region Volley Requests

    private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
    /**
     * Each request field holds its call while it is in flight and is cleared by that call's
     * listeners; onPause cancels and clears this one and the next two.
     */
    private AsyncGetAcceptedCardTypeRequest asyncGetAcceptedCardRequest;
    private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;

    // endregion Volley Requests

    // endregion Members

    // region Lifecycle

    private NumberFormat currencyFormatter;

    /**
     * Arguments are read first and saved state second, so values restored after recreation replace
     * those from the arguments; the currency formatter is built from the location settings' studio
     * locale and region-currency flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            selectedServices = (ArrayList<Service>)args.getSerializable(ARG_SERVICES);
            useAccountBalance = args.getBoolean(ARG_USE_ACCOUNT_BALANCE);
            classToBook = (ClassData)args.getSerializable(ARG_CLASS);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ARG_CLASS_SCHEDULE);
        }

        if (savedInstanceState != null) {
            clientCC = (ClientCreditCard)savedInstanceState.get(CLIENT_CC_SAVED_STATE);
            cardTypes = savedInstanceState.getStringArrayList(VALID_CC_SAVED_STATE);
            infoRetrieved = savedInstanceState.getBoolean(INFO_RETRIEVED_SAVED_STATE);
            selectedServices = (ArrayList<Service>)savedInstanceState.getSerializable(ARG_SERVICES);
            classToBook = (ClassData)savedInstanceState.getSerializable(ARG_CLASS);
            isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ARG_CLASS_SCHEDULE);
            appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
        }

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        currencyFormatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    /**
     * Binds the form and hides the new-card form until the stored-card lookup decides which panel
     * to show; the total label is filled once here and not updated afterwards.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout, container, false);

        newBillingCCView = (ViewGroup)view.findViewById(R.id.new_credit_card);

        Button checkout = (Button)view.findViewById(R.id.checkout);

        cardNumber = (EditText)view.findViewById(R.id.card_number);
        cardHolderName = (EditText)view.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText)view.findViewById(R.id.expiration_date);
        postalCode = (EditText)view.findViewById(R.id.postal_code);
        cardNumber.setOnFocusChangeListener(this);
        cardHolderName.setOnFocusChangeListener(this);
        cardExpirationDate.setOnFocusChangeListener(this);
        postalCode.setOnFocusChangeListener(this);

        TextView grandTotal = (TextView)view.findViewById(R.id.grand_total);
        acceptedCards = (TextView)view.findViewById(R.id.checkout_accepted_cards);

        useStoredCCView = (ViewGroup)view.findViewById(R.id.stored_credit_card);
        storedCCInfo = (TextView)view.findViewById(R.id.stored_cc_info);
        useStoredCC = (CheckBox)view.findViewById(R.id.use_stored_cc);

        // Hints use each field's own default text colour at 70 percent alpha, so they look fainter
        // than typed text.
        cardNumber.setHintTextColor(ColorHelper.adjustAlpha(cardNumber.getTextColors().getDefaultColor(), 0.7f));
        cardHolderName.setHintTextColor(ColorHelper.adjustAlpha(cardHolderName.getTextColors().getDefaultColor(), 0.7f));
        cardExpirationDate.setHintTextColor(ColorHelper.adjustAlpha(cardExpirationDate.getTextColors().getDefaultColor(), 0.7f));
        postalCode.setHintTextColor(ColorHelper.adjustAlpha(postalCode.getTextColors().getDefaultColor(), 0.7f));

        dialogHelper = new DialogHelper(getActivity());

        newBillingCCView.setVisibility(View.GONE);

        // Toggling the checkbox switches between the stored-card summary and the new-card form
        // through updateUI.
        useStoredCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUI(isChecked);
            }
        });

        // The expiry field cannot take focus or typing; it is filled only through the date picker
        // that the click listener below opens, which then calls changeDate.
        cardExpirationDate.setFocusable(false);

        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeCheckout();
            }
        });

        cardExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelper.showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, mDateSetListener);
            }
        });

        // Stays empty until the accepted card types arrive and updateCreditCardTypes fills it.
        acceptedCards.setText("");
        // Shows the total with the account balance applied, while checkout itself sends
        // grandTotal(false); with useAccountBalance set, a 10.80 total and a 3.00 balance show
        // 7.80 here.
        grandTotal.setText(currencyFormatter.format(grandTotal(true)));

        FMAButtonHelper.setButtonBackgroundColor(checkout, ContextCompat.getColor(getContext(), R.color.successAction));

        // Trims the four fields once so the form starts without leading or trailing whitespace.
        updateFieldStates();

        return view;
    }

    /**
     * Runs on every resume, so the cardholder name and postal code are overwritten from the client
     * each time; the two lookups skip the network when their results are already held.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateClientInfo();
        asyncGetAcceptedCard();
        asyncGetClientStoredCard();
    }

    /**
     * Dereferences the client without a null check, so a signed-in client is required; the name is
     * built as first name, a space, then last name.
     */
    private void updateClientInfo() {
        Client client = CredentialsManager.getInstance().getClient();
        cardHolderName.setText(String.format("%1$s %2$s", client.getFirstName(), client.getLastName()));
        postalCode.setText(client.getPostalCode());
    }

    /**
     * Cancelling stops Volley from delivering these lookups' responses, and clearing the fields
     * lets the next onResume start them again while their results are still missing.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (asyncGetAcceptedCardRequest != null) {
            asyncGetAcceptedCardRequest.cancel();
            asyncGetAcceptedCardRequest = null;
        }

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Saves the lookup results so a recreated fragment can skip both network calls, plus the
     * services and booking targets; useAccountBalance is not saved and comes back from the
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(CLIENT_CC_SAVED_STATE, clientCC);
        outState.putStringArrayList(VALID_CC_SAVED_STATE, cardTypes);
        outState.putBoolean(INFO_RETRIEVED_SAVED_STATE, infoRetrieved);

        outState.putSerializable(ARG_SERVICES, selectedServices);
        outState.putSerializable(ARG_CLASS, classToBook);
        outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);

        outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(ARG_CLASS_SCHEDULE, enrollmentClassScheduleToBook);
    }

    // endregion Lifecycle

    // region Service Calls

    private void asyncGetClientStoredCard() {
        // Looks up the client only when no card is held and no lookup has succeeded; otherwise it
        // just redraws the panels from the current checkbox state.
        if (clientCC == null && !infoRetrieved) {
            if (asyncGetClientsRequest != null) {
                // Cancels an earlier lookup still in flight so that only the new request's
                // listeners can set clientCC.
                asyncGetClientsRequest.cancel();
            }

            asyncGetClientsRequest = new AsyncGetClientsRequest(true,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Leaves infoRetrieved false so that the next onResume tries the
                            // lookup again.
                            infoRetrieved = false;
                            asyncGetClientsRequest = null;
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showConnectionErrorDialog();
                        }
                    },
                    new Response.Listener<GetClientsResponse>() {
                        @Override
                        public void onResponse(GetClientsResponse response) {
                            dialogHelper.hideModalProgressDialog();
                            asyncGetClientsRequest = null;
                            // An unsuccessful response changes nothing, so infoRetrieved stays
                            // false and the lookup is repeated on the next resume.
                            if (response.isSuccess()){
                                clientCC = response.getClient().getClientCreditCard();
                                boolean wasChecked = useStoredCC.isChecked();
                                // Checking the box when a card exists fires the checkbox listener,
                                // which calls updateUI; for example, a card found while the box is
                                // unchecked flips it to checked and shows the summary.
                                useStoredCC.setChecked(clientCC != null);
                                // setChecked fires no listener when the state is unchanged, so refresh manually
                                if ((clientCC != null) == wasChecked) {
                                    updateUI(wasChecked);
                                }
                                infoRetrieved = true;
                            }
                        }
                    });

            // The modal dialog stays up until one of the two listeners above hides it.
            dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);
            asyncGetClientsRequest.execute();
        } else {
            updateUI(useStoredCC.isChecked());
        }
    }

    /**
     * With no stored card, only the new-card form is shown; with one, the flag chooses between the
     * summary text and the form. The parameter hides the checkbox field of the same name, so
     * inside this method it is the checked state.
     */
    private void updateUI(boolean useStoredCC) {
        if (clientCC == null) {
            useStoredCCView.setVisibility(View.GONE);
            newBillingCCView.setVisibility(View.VISIBLE);
        } else {
            useStoredCCView.setVisibility(View.VISIBLE);
            newBillingCCView.setVisibility(useStoredCC? View.GONE : View.VISIBLE);

            if (useStoredCC) {
                storedCCInfo.setText(getString(R.string.stored_cc_info, clientCC.getCardType(),
                        clientCC.getLastFour(), clientCC.getExpMonth(), clientCC.getExpYear()));
            }
        }
    }

    /**
     * Passes zero as the override, which the two-argument form treats as meaning no override.
     */
    private BigDecimal grandTotal(boolean applyAccountBalance) {
        return grandTotal(applyAccountBalance, BigDecimal.ZERO);
    }

    /**
     * For each service the price is the promo price when a promo is applied, otherwise the online
     * price, and the tax is price times rate. For example, 10.0 at rate 0.08 adds 10.800. A
     * non-zero override replaces the whole sum, and zero means none. A positive balance is
     * subtracted only when both the argument and useAccountBalance are true. The result is rounded
     * half-even to two places, so 10.800 becomes 10.80.
     */
    private BigDecimal grandTotal(boolean applyAccountBalance, BigDecimal overridenValue) {

        BigDecimal sum = BigDecimal.ZERO;

        if (overridenValue.compareTo(BigDecimal.ZERO) == 0 ) {
            //calculation without overriding
            for (Service service : selectedServices) {
                // BigDecimal.valueOf(double) uses the double's shortest string form, so 10.0 stays
                // 10.0 instead of taking on a long binary expansion.
                BigDecimal appliedPrice = BigDecimal.valueOf(service.getOnlinePrice());
                if(service.getAppliedPromo() != null) appliedPrice = BigDecimal.valueOf(service.getPriceWithPromo());
                BigDecimal tax = appliedPrice.multiply(BigDecimal.valueOf(service.getTaxRate()));
                sum = sum.add(tax).add(appliedPrice);
            }
        }else {
            //calculation with override
            sum = overridenValue;
        }

        if (useAccountBalance && applyAccountBalance) {
            Client client = getFMAApplication().getCredentialsManager().getClient();
            // A zero or negative balance leaves the sum unchanged.
            if(client.getAccountBalance() > 0) {
                sum = sum.subtract(BigDecimal.valueOf((client.getAccountBalance())));
            }
        }

        return sum.setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Fetches the card types only when none are held; a held list is just redrawn. A completed
     * response redraws the label whether it succeeded or not, while a network error only clears
     * the list, so the next resume retries.
     */
    protected void asyncGetAcceptedCard() {
        if (cardTypes == null) {
            asyncGetAcceptedCardRequest = new AsyncGetAcceptedCardTypeRequest(
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cardTypes = null;
                            updateFieldStates();
                            asyncGetAcceptedCardRequest = null;
                        }
                    },
                    new Response.Listener<GetAcceptedCardTypeResponse>() {
                        @Override
                        public void onResponse(GetAcceptedCardTypeResponse response) {
                            asyncGetAcceptedCardRequest = null;
                            if(response.isSuccess()) {
                                // Copied into an ArrayList, the type that the field and
                                // putStringArrayList need.
                                cardTypes = new ArrayList<>(response.getCards());
                            }
                            else {
                                cardTypes = null;
                            }
                            updateCreditCardTypes();
                            updateFieldStates();
                        }
                    });
            asyncGetAcceptedCardRequest.execute();
        } else {
            updateCreditCardTypes();
        }
    }

    /**
     * A missing or empty list clears the label; types A and B become "A, B" inside the
     * checkout_cards_accepted string.
     */
    private void updateCreditCardTypes() {
        if (cardTypes != null && cardTypes.size() > 0) {
            String cards = TextUtils.join(", ", cardTypes);
            acceptedCards.setText(getString(R.string.checkout_cards_accepted, cards));
        } else {
            acceptedCards.setText("");
        }
    }

    /**
     * Trims the whitespace around each field's value by writing the trimmed text back; this runs
     * when focus leaves a field, after an expiry is picked, and when lookup or checkout responses
     * arrive.
     */
    private void updateFieldStates() {
        cardNumber.setText(cardNumber.getText().toString().trim());
        cardHolderName.setText(cardHolderName.getText().toString().trim());
        cardExpirationDate.setText(cardExpirationDate.getText().toString().trim());
        postalCode.setText(postalCode.getText().toString().trim());
    }

    // endregion Service Calls

    // region View Interactions

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // DatePicker months run from 0 to 11 and reach changeDate unchanged; the day is passed
        // along but changeDate ignores it.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            changeDate(dayOfMonth, monthOfYear, year);
        }
    };

    /**
     * Months before the current one are rejected with an error dialog, and the previous expiry is
     * kept. Otherwise the field shows MM/yyyy and the month is stored one-based. For example,
     * picking March gives month 2, field text 03/ followed by the year, and selectedExpDateMonth
     * "3".
     */
    private void changeDate(int day, int month, int year) {
        // Both dates are pinned to midnight on the first of the month, so the current month still
        // counts as valid and only earlier months are rejected.
        Calendar now = Calendar.getInstance();
        Calendar currentMonth = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        Calendar selectedExpDate = new GregorianCalendar(year, month, 1);
        if (selectedExpDate.before(currentMonth)) {
            ApplicationException e = new ApplicationException(getString(R.string.dialog_expiration_date_invalid));
            dialogHelper.showErrorDialog(e);
        } else {
            cardExpirationDate.setText(formatterMMYYYY.format(selectedExpDate.getTime()));
            // No zero padding here, so March is stored as "3", unlike the "03" shown in the field.
            selectedExpDateMonth = "" + (month+1);
            selectedExpDateYear = "" + year;
        }

        updateFieldStates();
    }

    /**
     * Only the card number's Luhn checksum decides validity; the name, postal code and expiry
     * fields are not checked here.
     */
    private boolean validateNewCCFields() {
        return CreditCardHelper.luhnTest(cardNumber.getText().toString());
    }

    /**
     * Zero means no override, so the total is computed from the selected services.
     */
    protected void asyncCheckoutShoppingCartCard() {
        asyncCheckoutShoppingCartCard(BigDecimal.ZERO);
    }

    /**
     * Builds the checkout request and its listeners, then sends it unless the typed card number
     * fails validation. A positive override is used as the total as given; otherwise
     * grandTotal(false) is used, so the balance is not subtracted locally and is sent next to the
     * useAccountBalance flag instead. The email-confirmation preference defaults to true when it
     * was never set.
     */
    protected void asyncCheckoutShoppingCartCard(BigDecimal overrideCalculatedValue) {

        Application application = getFMAApplication();
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();

        BigDecimal grandTotal;
        if (overrideCalculatedValue.compareTo(BigDecimal.ZERO) > 0) {
            grandTotal = overrideCalculatedValue;
        }else {
            grandTotal = grandTotal(false);
        }

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

        Runnable postCheckout;

        // The first non-null booking target picks the screen opened after success; with none,
        // success only returns to the root.
        if(classToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(classToBook, true));
                }
            };
        }else if(appointmentToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(appointmentToBook));
                }
            };
        }else if(enrollmentClassScheduleToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(enrollmentClassScheduleToBook, true));
                }
            };
        }else {
            postCheckout = null;
        }

        // A network failure trims the fields, clears the request and shows a connection error; the
        // checkout is not retried.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateFieldStates();
                asyncCheckoutShoppingCartRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };

        Response.Listener<CheckoutShoppingCartResponse> successListener = new Response.Listener<CheckoutShoppingCartResponse>() {
            @Override
            public void onResponse(CheckoutShoppingCartResponse response) {
                asyncCheckoutShoppingCartRequest = null;

                // Set up tracking parameters.
                Map<String, String> parameters = new HashMap<>();
                // Every response, including one that starts a penny-difference retry, ends by
                // logging this event with the balance flag, the status and any error message.
                parameters.put("UseAccountBalance", String.valueOf(useAccountBalance));
                parameters.put("API response Status", response.getStatus());

                if (response.isSuccess()) {
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showSuccessDialog(getString(R.string.checkout_success), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the success dialog's neutral button navigates; any
                                    // other button leaves the screen as it is.
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        if (postCheckout != null) {
                                            postCheckout.run();
                                        } else {
                                            MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                                            parent.popFragmentStackToRoot();
                                        }
                                    }
                                }
                            }
                    );
                }
                else if(response.getHumanizedMessageResource() != R.string.empty_message) {
                    //error with a message to show from resources
                    dialogHelper.hideModalProgressDialog();
                    // Reached when the response maps to a message resource other than the empty
                    // one; that resource is shown to the user, while analytics record the raw
                    // server message.
                    String message = getString(response.getHumanizedMessageResource());
                    ApplicationException e = new ApplicationException(message);
                    dialogHelper.showErrorDialog(e);
                    parameters.put("ErrorMessage", response.getMessage());
                }
                else {
                    // With no message resource, a positive penny difference is sent back as the
                    // new total through a second checkout, and the progress dialog is not hidden
                    // in between. For example, a pennyDiff of 10.81 makes the retry send 10.81
                    // instead of the computed total, and the retry's response runs these listeners
                    // again.
                    if (response.getPennyDiff().compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal valueNeeded = response.getPennyDiff();
                        asyncCheckoutShoppingCartCard(valueNeeded);
                    }
                    else {
                        //we could not handle this error
                        dialogHelper.hideModalProgressDialog();
                        ApplicationException e = new ApplicationException(response.getMessage());
                        dialogHelper.showErrorDialog(e);
                        parameters.put("ErrorMessage", response.getMessage());
                    }
                }


                // Track the result of this API call.
                AnalyticsManager.getInstance().trackEvent("CheckoutShoppingCartWithClient", parameters);
            }
        };

        // get client id, then put it together with everything else for the request call.
        boolean executeCheckout = true;
        Client client = application.getCredentialsManager().getClient();
        // Without a client, the balance is sent as zero and the client id as an empty string.
        Double accountBalance = (client != null) ? client.getAccountBalance() : 0d;
        String clientID = (client != null) ? client.getId() : "";

        // The checkbox, not clientCC, decides whether the typed card or the stored card is used.
        if (!useStoredCC.isChecked()) {
            if (validateNewCCFields()) {
                dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
                asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                        clientID,
                        cardNumber.getText().toString(),
                        cardHolderName.getText().toString(),
                        postalCode.getText().toString(),
                        selectedExpDateMonth,
                        selectedExpDateYear,
                        selectedServices,
                        String.valueOf(grandTotal),
                        useAccountBalance,
                        sendLocationIDOnCheckout,
                        sendEmailPreference,
                        accountBalance,
                        errorListener,
                        successListener);
            } else {
                // Stops before execute; the progress dialog is opened only on the valid path, so
                // there is nothing to hide here.
                executeCheckout = false;
                ApplicationException e = new ApplicationException(getString(R.string.checkout_cc_number_invalid));
                dialogHelper.showErrorDialog(e);
            }
        } else {
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
            // Only the stored card's last four digits identify it in the request; this branch
            // relies on clientCC being set whenever the box is checked.
            String lastFourCC = clientCC.getLastFour();
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    clientID, lastFourCC, selectedServices, String.valueOf(grandTotal), useAccountBalance, sendLocationIDOnCheckout, sendEmailPreference, accountBalance,errorListener,successListener);
        }

        if (executeCheckout) {
            asyncCheckoutShoppingCartRequest.execute();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Trims only when a field loses focus; gaining focus changes nothing.
        if (!hasFocus) {
            updateFieldStates();
        }
    }

    /**
     * The checkout button's handler; it runs the checkout with the computed total and no override.
     */
    private void executeCheckout() {
        asyncCheckoutShoppingCartCard();
    }

    // endregion View Interactions
}
