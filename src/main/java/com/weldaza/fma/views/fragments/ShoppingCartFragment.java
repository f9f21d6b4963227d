/*
 * Shows a cart of selected services for a class, appointment or enrollment booking and checks it
 * out. Amounts (subtotal, tax, applied account credit and total) are computed with BigDecimal.
 * Bundle arguments read in onCreate, or values restored from saved state in onCreateView, feed
 * updateUI, which recomputes every amount from selectedServices on each call. onResume fetches the
 * client's account balance until one fetch succeeds, and that fetch may ask the user to apply
 * credit. Promo codes change the Service objects through getPromosWithPromoCode and
 * applyPromoToServices before updateUI redraws. checkoutPressed routes to login, a free comp sale,
 * a credit-only checkout, the card checkout screen or an error, and asyncCheckoutShoppingCartCard
 * sends the cart and navigates on success.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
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
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOPromo;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetPromoForClientWithPromoCodeRequest;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShoppingCartFragment extends FMAListFragment {
    public static final String ARG_SERVICES = "ShoppingCart.ARG_SERVICES";
    public static final String ARG_CLASS = "ShoppingCart.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "GetClassesFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "ShoppingCart.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "ShoppingCart.ARG_ENROLLMENT";
    /**
     * Request code for the login activity started from checkoutPressed; onActivityResult matches
     * on it to resume checkout once login succeeds.
     */
    public static final int LOGIN_CHECKOUT = 47807;
    /**
     * Keys for the three flags saved in onSaveInstanceState. Restoring
     * clientAccountBalanceRetrieved keeps onResume from fetching the balance again after a
     * configuration change.
     */
    private static final String SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED = "ShoppingCartFragment.SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED";
    private static final String SAVED_INSTANCE_USE_ACCOUNT_BALANCE = "ShoppingCartFragment.SAVED_INSTANCE_USE_ACCOUNT_BALANCE";
    private static final String SAVED_INSTANCE_PROMO_APPLIED = "ShoppingCartFragment.SAVED_INSTANCE_APPLY_PROMO";
    /**
     * Cart contents. getSubTotal, getTaxTotal and getTaxIncluded iterate it without a null check,
     * so their callers must first confirm it is non-null, as updateUI and onResume do.
     */
    private ArrayList<Service> selectedServices;
    private ClassData classToBook;
    private boolean isForWaitlist;
    private Appointment appointmentToBook;
    private ClassSchedule enrollmentClassScheduleToBook;
    private TextView appliedCreditLabel;
    private View taxContainer;
    private TextView taxTotal;
    private TextView subtotal;
    private TextView total;
    private TextView appliedCredit;
    private TextView subtotalTaxIncluded;
    private Button removeBalance;
    private EditText promoCode;
    private Button applyPromoCode;
    /**
     * True while at least one service in the cart holds a promo. It is set only by
     * applyPromoToServices and decides whether the promo button applies or removes a code.
     */
    private boolean promoApplied;
    private AsyncGetPromoForClientWithPromoCodeRequest asyncGetPromoForClientWithPromoCodeRequest;
    /**
     * Set only after a successful balance response and reset on failure, so onResume keeps
     * retrying the fetch until one succeeds.
     */
    private boolean clientAccountBalanceRetrieved;
    /**
     * Whether the client's account credit is subtracted from the displayed total and whether the
     * credit-only checkout path is allowed. The remove button and the balance prompt change it.
     */
    private boolean useAccountBalance;
    private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
    private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
    private CredentialsManager credentialsManager;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
    /**
     * Currency formatter built once in onCreate from the studio locale settings and used for every
     * amount shown, including the balance in the prompt dialog.
     */
    private NumberFormat formatter;
    protected DialogHelper dialogHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them every booking target stays null and updateUI shows
        // zero totals until saved state supplies services.
        final Bundle args = getArguments();

        if (args != null) {
            selectedServices = (ArrayList<Service>) args.getSerializable(ShoppingCartFragment.ARG_SERVICES);
            classToBook = (ClassData) args.getSerializable(ShoppingCartFragment.ARG_CLASS);
            isForWaitlist = args.getBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.getSerializable(ShoppingCartFragment.ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ShoppingCartFragment.ARG_ENROLLMENT);
        }
        dialogHelper = new DialogHelper(getActivity());
        credentialsManager = getFMAApplication().getCredentialsManager();

        final LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        // Depends on credentialsManager already holding MBO settings; the formatter must exist
        // before onResume calls updateUI.
        formatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_shoppingcart, container, false);

        taxContainer = v.findViewById(R.id.shoppingcart_taxcontainer);
        taxTotal = (TextView) v.findViewById(R.id.shoppingcart_taxes);
        total = (TextView) v.findViewById(R.id.shoppingcart_total);
        subtotalTaxIncluded = (TextView) v.findViewById(R.id.shoppingcart_tax_included);
        appliedCredit = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit);
        subtotal = (TextView) v.findViewById(R.id.shoppingcart_subtotal);
        appliedCreditLabel = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit_label);

        promoCode = (EditText) v.findViewById(R.id.shoppingcart_promo_code);
        applyPromoCode = (Button) v.findViewById(R.id.apply_promo_button);
        // The button toggles the promo. While a promo is applied it passes an empty code, which
        // checkForPromoCode turns into applyPromoToServices(null); otherwise it submits the typed
        // code.
        applyPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkForPromoCode(promoApplied ? "" : promoCode.getText().toString());
            }
        });

        final Button checkout = (Button) v.findViewById(R.id.checkout_button);
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkoutPressed();
            }
        });

        removeBalance = (Button) v.findViewById(R.id.remove_button);
        FMAButtonHelper.setButtonBackgroundColor(removeBalance, ContextCompat.getColor(getContext(), R.color.cancelAction));
        removeBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Flips credit use and redraws; updateUI picks the button color, text and credit
                // line from the new value.
                useAccountBalance = !useAccountBalance;
                updateUI();
            }
        });

        FMAButtonHelper.setButtonBackgroundColor(checkout, ContextCompat.getColor(getContext(), R.color.successAction));

        // Saved values override whatever onCreate read from the arguments. This keeps
        // promo-modified services and the flags across recreation, because onSaveInstanceState
        // writes the current cart back under the same keys.
        if (savedInstanceState != null) {
            clientAccountBalanceRetrieved = savedInstanceState.getBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED);
            useAccountBalance = savedInstanceState.getBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE);
            promoApplied = savedInstanceState.getBoolean(SAVED_INSTANCE_PROMO_APPLIED);
            selectedServices = (ArrayList<Service>) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_SERVICES);
            classToBook = (ClassData) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_CLASS);
            isForWaitlist = savedInstanceState.getBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_ENROLLMENT);
            appointmentToBook = (Appointment) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_APPOINTMENT);
        }

        promoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the Done action submits the code. Returning false leaves the event
                // unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkForPromoCode(v.getText().toString());
                }
                return false;
            }
        });
        return v;
    }

    /**
     * An empty code means "clear": it resets the promo without a network call, while any non-empty
     * text is looked up on the server.
     */
    protected void checkForPromoCode(final String promoCode) {
        if (promoCode.length() > 0) {
            getPromosWithPromoCode(promoCode);
        } else {
            applyPromoToServices(null);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED, clientAccountBalanceRetrieved);
        outState.putBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE, useAccountBalance);
        outState.putBoolean(SAVED_INSTANCE_PROMO_APPLIED, promoApplied);
        outState.putSerializable(ShoppingCartFragment.ARG_SERVICES, selectedServices);
        outState.putSerializable(ShoppingCartFragment.ARG_CLASS, classToBook);
        outState.putBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        outState.putSerializable(ShoppingCartFragment.ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(ShoppingCartFragment.ARG_ENROLLMENT, enrollmentClassScheduleToBook);
    }

    /**
     * Chooses one checkout path in priority order. An anonymous user must log in first. A zero
     * total is a comp sale. A client whose credit covers the whole total, and who chose to use it,
     * checks out without a card. Otherwise the card checkout screen opens unless the gym disables
     * card payments, in which case an error says the balance is not enough.
     */
    private void checkoutPressed() {
        final Application application = (Application) getActivity().getApplication();
        final GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        final boolean disableCCPayments = settings.getDisableCCPayments();
        // Login comes first because every other path needs a real client; after login
        // onActivityResult calls this method again.
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CHECKOUT);
        } else if (isCompSale()) {
            executeCompSale();
        } else if (isCreditEnough() && useAccountBalance) {
            executeCheckoutWithEnoughCredit();
        } else if (!disableCCPayments) {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(
                    NavigationActivityHelper.getCheckoutFragment(selectedServices, useAccountBalance, classToBook, appointmentToBook,
                            enrollmentClassScheduleToBook));
        } else {
            dialogHelper.showErrorDialog(
                    new ApplicationException(getString(R.string.shoppingcart_account_balance_not_enough)));
        }
    }

    private void executeCheckoutWithEnoughCredit() {
        asyncCheckoutShoppingCartCard(false);
    }

    private void executeCompSale() {
        asyncCheckoutShoppingCartCard(true);
    }

    /**
     * Rebuilds the list adapter and recomputes every amount from selectedServices on each call, so
     * it is the single redraw point after any change to credit use, promo state or the balance.
     */
    private void updateUI() {
        if (selectedServices != null) {
            setListAdapter(new ServicesArrayAdapter(getActivity(), credentialsManager, selectedServices));

            final BigDecimal taxGrandTotal = getTaxTotal();
            final BigDecimal subtotal = getSubTotal();
            // Grand total is subtotal plus rounded tax. Example: subtotal 50.00 and tax 4.13 give
            // 54.13.
            final BigDecimal grandTotal = subtotal.add(taxGrandTotal);
            final BigDecimal taxIncluded = getTaxIncluded();
            BigDecimal accountBalance = BigDecimal.ZERO;
            if (credentialsManager.getClient() != null) {
                // The stored balance counts only while the user has opted in; otherwise
                // accountBalance stays zero and no credit line is subtracted.
                if (useAccountBalance) {
                    accountBalance = BigDecimal.valueOf(credentialsManager.getClient().getAccountBalance());
                }
            }

            // Tax already contained in prices is only mentioned in the subtotal label. It is not
            // added to the total, unlike getTaxTotal.
            if (taxIncluded.compareTo(BigDecimal.ZERO) > 0) {
                String subtotalString = String
                        .format("%1$s  %2$s", getString(R.string.shoppingcart_subtotal),
                                getString(R.string.shoppingcart_taxes_included, formatter.format(taxIncluded)));
                subtotalTaxIncluded.setText(subtotalString);
            } else {
                subtotalTaxIncluded.setText(R.string.shoppingcart_subtotal);
            }

            // Credit is capped at the grand total so the displayed total never goes below zero.
            // Example: a balance of 100 against 54.13 applies 54.13 and shows a total of 0.00,
            // while a balance of 20 shows 34.13.
            BigDecimal appliedCredit = accountBalance;
            if (appliedCredit.compareTo(grandTotal) > 0) {
                appliedCredit = grandTotal;
            }

            // INVISIBLE rather than GONE keeps the tax row's space in the layout when there is no
            // tax.
            taxContainer.setVisibility(taxGrandTotal.compareTo(BigDecimal.ZERO) > 0 ? View.VISIBLE : View.INVISIBLE);

            taxTotal.setText(formatter.format(taxGrandTotal));
            this.subtotal.setText(formatter.format(subtotal));
            total.setText(formatter.format(grandTotal.subtract(appliedCredit)));

            // The credit toggle appears only when the stored client has a positive balance,
            // whether or not credit is currently applied.
            removeBalance.setVisibility(credentialsManager.getClient() != null
                    && credentialsManager.getClient().getAccountBalance() > 0 ? View.VISIBLE : View.INVISIBLE);

            int successActionColor = ContextCompat.getColor(getContext(), R.color.successAction);
            int cancelActionColor = ContextCompat.getColor(getContext(), R.color.cancelAction);
            if (useAccountBalance) {
                FMAButtonHelper.setButtonBackgroundColor(removeBalance, cancelActionColor);
                removeBalance.setText(R.string.shoppingcart_remove_applied_credit);
                appliedCreditLabel.setTextColor(successActionColor);
                this.appliedCredit.setTextColor(successActionColor);
            } else {
                int normalLabelColor = ContextCompat.getColor(getContext(), R.color.serviceLabelNormal);
                FMAButtonHelper.setButtonBackgroundColor(removeBalance, successActionColor);
                removeBalance.setText(R.string.shoppingcart_apply_credit);
                appliedCreditLabel.setTextColor(normalLabelColor);
                this.appliedCredit.setTextColor(normalLabelColor);
            }

            // Shown negated because the line is a deduction, for example -20.00.
            this.appliedCredit.setText(formatter.format(appliedCredit.negate()));

            if (promoApplied) {
                FMAButtonHelper.setButtonBackgroundColor(applyPromoCode, cancelActionColor);
                applyPromoCode.setText(R.string.shoppingcart_remove_applied_credit);
            } else {
                FMAButtonHelper.setButtonBackgroundColor(applyPromoCode, successActionColor);
                applyPromoCode.setText(R.string.shoppingcart_apply_credit);
                // With no promo applied the input is cleared, so a code that matched nothing does
                // not stay in the field.
                promoCode.setText("");
            }
        } else {
            // Without services only the tax and total fields are reset; the other labels keep
            // their layout text.
            taxTotal.setText(formatter.format(0));
            total.setText(formatter.format(0));
        }
    }

    private BigDecimal getTaxIncluded() {
        BigDecimal result = BigDecimal.ZERO;
        for (final Service service : selectedServices) {
            final BigDecimal taxIncluded = BigDecimal.valueOf(service.getTaxIncluded());
            result = result.add(taxIncluded);
        }
        // Summed unrounded, then rounded once to cents with banker's rounding.
        return result.setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    private boolean isCompSale() {
        // A cart whose price plus tax is exactly zero, for example after a full promo, is checked
        // out as a comp sale with no amount. compareTo ignores scale, so 0.00 counts as zero.
        return getSubTotal().add(getTaxTotal()).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Repeats updateUI's capped-credit arithmetic but always uses the stored balance. Example: a
     * total of 20.00 with a balance of 25 leaves 0 and returns true; a balance of 10 leaves 10.00
     * and returns false. With no stored client the credit is zero, so only a zero total returns
     * true.
     */
    private boolean isCreditEnough() {
        final BigDecimal grandTotal = getSubTotal().add(getTaxTotal());
        BigDecimal accountBalance = BigDecimal.ZERO;
        if (credentialsManager.getClient() != null) {
            accountBalance = BigDecimal.valueOf(credentialsManager.getClient().getAccountBalance());
        }
        BigDecimal appliedCredit = accountBalance;
        if (appliedCredit.compareTo(grandTotal) > 0) {
            appliedCredit = grandTotal;
        }

        final BigDecimal total = grandTotal.subtract(appliedCredit);
        return total.compareTo(BigDecimal.ZERO) == 0;
    }

    private BigDecimal getTaxTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final Service service : selectedServices) {
            // A service with an applied promo is taxed on its promo price, so a discount also
            // lowers the tax.
            BigDecimal appliedPrice = BigDecimal.valueOf(service.getOnlinePrice());
            if (service.getAppliedPromo() != null) {
                appliedPrice = BigDecimal.valueOf(service.getPriceWithPromo());
            }
            // Per-service tax is price times rate, kept unrounded. Example: 10.00 at a rate of
            // 0.0825 gives 0.825, and the sum is rounded half-even only once at the end, so 0.825
            // becomes 0.82.
            final BigDecimal tax = appliedPrice.multiply(BigDecimal.valueOf(service.getTaxRate()));
            result = result.add(tax);
        }
        return result.setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Sums the online or promo price of each service without rescaling, so the result keeps the
     * scale BigDecimal.valueOf produced from the doubles.
     */
    private BigDecimal getSubTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final Service service : selectedServices) {
            BigDecimal appliedPrice = BigDecimal.valueOf(service.getOnlinePrice());
            if (service.getAppliedPromo() != null) {
                appliedPrice = BigDecimal.valueOf(service.getPriceWithPromo());
            }
            result = result.add(appliedPrice);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The redraw comes first so the cart shows before the balance request. The balance is
        // fetched only for a non-empty cart with a positive subtotal, since credit is useless for
        // a free cart.
        updateUI();
        if (!clientAccountBalanceRetrieved && selectedServices != null && getSubTotal().compareTo(BigDecimal.ZERO) > 0) {
            getAsyncGetClientAccountBalancesRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending balance, class-add and promo requests are cancelled and their fields nulled, and
        // the modal progress dialog is closed, so no spinner is left behind while the fragment is
        // paused.
        if (asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
            asyncGetClientAccountBalancesRequest = null;
        }
        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }
        if (asyncGetPromoForClientWithPromoCodeRequest != null) {
            asyncGetPromoForClientWithPromoCodeRequest.cancel();
            asyncGetPromoForClientWithPromoCodeRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        switch (requestCode) {
            case ShoppingCartFragment.LOGIN_CHECKOUT:
                // After a successful login the menu tabs are refreshed for the signed-in user and
                // checkout restarts; credentialsManager then no longer reports an anonymous user,
                // so the flow moves past the login step.
                if (resultCode == Activity.RESULT_OK) {
                    activity.updateMenuTabs();
                    checkoutPressed();
                }
                break;
        }
    }

    /**
     * Starts the account balance fetch, replacing any request already in flight, and shows a modal
     * progress dialog that both listeners close.
     */
    private void getAsyncGetClientAccountBalancesRequest() {

        if (asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
        }

        asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest(credentialsManager.getClientId(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // A failed fetch leaves the flag false, so the next onResume tries again.
                        clientAccountBalanceRetrieved = false;
                        asyncGetClientAccountBalancesRequest = null;
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showConnectionErrorDialog();
                    }
                },
                new Response.Listener<GetClientAccountBalancesResponse>() {
                    @Override
                    public void onResponse(final GetClientAccountBalancesResponse response) {
                        dialogHelper.hideModalProgressDialog();
                        asyncGetClientAccountBalancesRequest = null;
                        if (response.isSuccess()) {
                            final Client storedClient = credentialsManager.getClient();
                            final Double balance = response.getClient().getAccountBalance();
                            final String balanceString = formatter.format(balance);
                            clientAccountBalanceRetrieved = true;

                            // Updates the stored client's balance in place so updateUI and
                            // isCreditEnough read the new value; with no stored client the
                            // response's client becomes the stored one.
                            if (storedClient != null) {
                                storedClient.setAccountBalance(balance);
                            } else {
                                credentialsManager.setClient(response.getClient());
                            }


                            // A positive balance asks the user whether to apply it. Only the
                            // positive button enables credit, and the answer triggers a redraw. A
                            // zero or negative balance turns credit use off.
                            if (balance > 0) {
                                final String title = getString(R.string.shoppingcart_account_balance_available_title);
                                final String message = getString(R.string.shoppingcart_account_balance_available_alert, balanceString);
                                dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        useAccountBalance = which == AlertDialog.BUTTON_POSITIVE;
                                        updateUI();
                                    }
                                });
                            } else {
                                useAccountBalance = false;
                            }

                        } else {
                            clientAccountBalanceRetrieved = false;
                        }
                    }
                });
        dialogHelper.showModalProgressDialog(R.string.getclasses_retrieving_account_balance);
        asyncGetClientAccountBalancesRequest.execute();
    }

    /**
     * Entry point for the comp-sale and credit-only paths. It shows the progress dialog and passes
     * zero as the override, which the overload reads as "send the computed total".
     */
    protected void asyncCheckoutShoppingCartCard(final boolean isCompSale) {
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
        asyncCheckoutShoppingCartCard(isCompSale, BigDecimal.ZERO);
    }

    /**
     * Builds and sends the checkout request. Settings decide whether the location ID is sent, and
     * the email-confirmation preference defaults to true when unset. The booking that led here
     * decides where the success dialog navigates. overrideCalculatedValue replaces the computed
     * total only when it is above zero.
     */
    protected void asyncCheckoutShoppingCartCard(final boolean isCompSale, final BigDecimal overrideCalculatedValue) {
        final Application application = (Application) getActivity().getApplication();
        final GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        final boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();
        final SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        final String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        final boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);
        final Runnable postCheckout;

        // Navigation priority is class, then appointment, then enrollment; each runnable clears
        // the back stack and opens that booking's detail screen. With no booking, success just
        // returns to the root.
        if (classToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(
                            NavigationActivityHelper.getClassDetailFragment(classToBook, true));
                }
            };
        } else if (appointmentToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(
                            NavigationActivityHelper.getAppointmentDetailFragment(appointmentToBook));
                }
            };
        } else if (enrollmentClassScheduleToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(
                            NavigationActivityHelper.getEnrollmentDetailFragment(
                                    enrollmentClassScheduleToBook, true));
                }
            };
        } else {
            postCheckout = null;
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A response arriving after the fragment is detached is ignored, so no dialog is
                // touched for a screen that is gone.
                if (!isDetached()) {
                    asyncCheckoutShoppingCartRequest = null;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                }
            }
        };

        Response.Listener<CheckoutShoppingCartResponse> successListener = new Response.Listener<CheckoutShoppingCartResponse>() {
            @Override
            public void onResponse(final CheckoutShoppingCartResponse response) {
                asyncCheckoutShoppingCartRequest = null;
                final Map<String, String> parameters = new HashMap<String, String>();
                // Analytics records the server status and whether this was a comp sale, for every
                // response, before success is checked.
                parameters.put("API response Status", response.getStatus());
                parameters.put("UseAccountBalance", String.valueOf(!isCompSale));
                parameters.put("isComp-a-Sale", String.valueOf(isCompSale));
                AnalyticsManager.getInstance().trackEvent("CheckoutShoppingCartWithClient", parameters);
                if (response.isSuccess()) {
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showSuccessDialog(getString(R.string.checkout_success),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Navigation happens only on the success dialog's neutral
                                    // button.
                                    if (which == AlertDialog.BUTTON_NEUTRAL) {
                                        if (postCheckout != null) {
                                            postCheckout.run();
                                        } else {
                                            ((MainNavigationActivity) getActivity())
                                                    .popFragmentStackToRoot();
                                        }
                                    }
                                }
                            });
                } else {
                    // A humanized message takes priority over both the penny-difference retry and
                    // the raw server message. A comp sale sends no amount, so it is not retried.
                    if (response.getHumanizedMessageResource() != R.string.empty_message) {
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(
                                new ApplicationException(
                                        getString(response.getHumanizedMessageResource())));
                    } else if (!isCompSale && response.getPennyDiff().compareTo(BigDecimal.ZERO) > 0) {
                        // Retry with the total the server reports as expected
                        final BigDecimal valueNeeded = response.getPennyDiff();
                        // Retries the same checkout with the server-reported penny difference as
                        // the total to send; the retry is only made when that value is above zero.
                        // Before retrying, the progress dialog stays up, because the only hide
                        // calls are on the other branches.
                        asyncCheckoutShoppingCartCard(isCompSale, valueNeeded);
                    } else {
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(new ApplicationException(response.getMessage()));
                    }
                }
            }
        };

        // Read from the application's credentials manager at send time, so a balance refreshed by
        // the balance fetch is what the server receives; with no client the ID is empty and the
        // balance zero.
        Client client = application.getCredentialsManager().getClient();

        Double accountBalance = 0d;
        String clientID = "";
        if (client != null) {
            accountBalance = client.getAccountBalance();
            clientID = client.getId();
        }


        // A comp sale uses the constructor without an amount string; a paid checkout sends the
        // total as a plain decimal string such as "54.13".
        if (isCompSale) {
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    clientID,
                    selectedServices, sendLocationIDOnCheckout, sendEmailPreference,
                    accountBalance.doubleValue(), errorListener, successListener);
        } else {
            final BigDecimal taxGrandTotal = getTaxTotal();
            // Recomputed from the current cart, so any promo applied since the screen opened is
            // included.
            BigDecimal grandTotal = getSubTotal().add(taxGrandTotal);

            if (overrideCalculatedValue.compareTo(BigDecimal.ZERO) > 0) {
                grandTotal = overrideCalculatedValue;
            }

            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    clientID,
                    selectedServices, String.valueOf(grandTotal), sendLocationIDOnCheckout, sendEmailPreference,
                    accountBalance.doubleValue(), errorListener, successListener);
        }
        asyncCheckoutShoppingCartRequest.execute();
    }

    /**
     * Resets the flag, then offers the promo to each service. The call sits on the left of || so
     * every service gets applyPromo even after one has matched. The empty-code and failure paths
     * pass null, and the result also drives updateUI's promo button state.
     */
    private boolean applyPromoToServices(final MBOPromo promo) {
        promoApplied = false;
        if (selectedServices != null) {
            for (final Service service : selectedServices) {
                promoApplied = service.applyPromo(promo) || promoApplied;
            }
        }
        updateUI();
        return promoApplied;
    }

    /**
     * Looks up the code for the current client, replacing any lookup in flight, behind a modal
     * progress dialog that both listeners close.
     */
    private void getPromosWithPromoCode(final String promoCode) {
        final String clientID = credentialsManager.getClientId();

        if (asyncGetPromoForClientWithPromoCodeRequest != null) {
            asyncGetPromoForClientWithPromoCodeRequest.cancel();
        }
        asyncGetPromoForClientWithPromoCodeRequest = new AsyncGetPromoForClientWithPromoCodeRequest(
                clientID, promoCode, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On a network error the error is shown and applyPromoToServices runs with null,
                // so the cart redraws without a promo.
                dialogHelper.hideModalProgressDialog();
                asyncGetPromoForClientWithPromoCodeRequest = null;
                dialogHelper.showErrorDialog(error);
                applyPromoToServices(null);
            }
        }, new Response.Listener<GetPromoForClientWithPromoCodeResponse>() {
            @Override
            public void onResponse(final GetPromoForClientWithPromoCodeResponse response) {
                dialogHelper.hideModalProgressDialog();
                asyncGetPromoForClientWithPromoCodeRequest = null;
                // Returned promos are tried in response order until one applies to some service,
                // and any after that are skipped. The local flag shadows the field;
                // applyPromoToServices updates the field itself.
                if (response.isSuccess() && response.getMBOPromos().size() > 0) {
                    boolean promoApplied = false;
                    for (final MBOPromo promo : response.getMBOPromos()) {
                        if (promoApplied) {
                            promoApplied = true;
                        } else {
                            promoApplied = applyPromoToServices(promo);
                        }
                    }
                    // Promos were found but none fit the cart's services, so the user gets the
                    // no-match message while the prices stay as the last call left them.
                    if (!promoApplied) {
                        final ApplicationException appException = new ApplicationException(
                                getString(R.string.shoppingcart_promo_code_no_matched));
                        dialogHelper.showErrorDialog(appException);
                    }
                } else {
                    final ApplicationException appException = new ApplicationException(
                            getString(R.string.shoppingcart_promo_code_not_found));
                    dialogHelper.showErrorDialog(appException);
                    // A failed or empty response reports an unknown code and resets the promo.
                    applyPromoToServices(null);
                }
            }
        });
        dialogHelper.showModalProgressDialog();
        asyncGetPromoForClientWithPromoCodeRequest.execute();
    }
}
