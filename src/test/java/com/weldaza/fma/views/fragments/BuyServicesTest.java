/*
 * Drives the buy-services, shopping-cart, checkout and card-update fragments inside
 * MainNavigationActivity against the server started in setUp. Each test opens a studio, logs a
 * client in and pushes a fragment. It then taps through the screens and, after each step, waits
 * with Screens.waitFor for the async answers. Results are checked twice: once against the visible
 * texts, and again against the sales and client fields that Store holds afterwards. The helpers
 * all share the field main, so open, cart or Screens.openStudio must run before text, answer,
 * checkout or payWithNewCard. gym1 maps to site 11001 and gym3 to site 11002.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BuyServicesTest {

    /**
     * Set by open, and in the booking test by Screens.openStudio. Every helper that reads views or
     * dialogs goes through this field.
     */
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        Screens.startServer();
    }

    private Fragment open(String gymId, String email, String password, Fragment fragment) {
        // Opening the studio, logging in and then pushing the fragment must happen in that order.
        // The fragments read the logged-in client when they load.
        main = Screens.openStudio(gymId);
        Screens.logIn(main, email, password);
        main.addFragmentToStack(fragment);
        // Waits until the fragment is both on top of the stack and resumed. Before that, its views
        // or list may not exist yet.
        Screens.waitFor(() -> Screens.shown(main) == fragment && fragment.isResumed());
        return fragment;
    }

    @Test
    public void buyServicesListsTheServicesSoldOnlineByTypeWithTheirPrices() {
        BuyServicesFragment buy = (BuyServicesFragment) open("gym1", "jane@example.com", "secret1",
                NavigationActivityHelper.getBuyServicesFragment(new Bundle(), false));
        // The adapter is set only after the services arrive, and the rows are laid out after that,
        // so the test needs both waits before it reads any texts.
        Screens.waitFor(() -> buy.getListAdapter() != null);
        Screens.waitFor(() -> buy.getListView().getChildCount() > 0);

        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Drop-in Class"));
        assertTrue(texts.toString(), texts.contains("$18.00"));
        assertTrue(texts.toString(), texts.contains("$150.00"));
    }

    @Test
    public void forcedWebPaymentsOpenTheStudiosPaymentPage() {
        Screens.openStudio("gym1");
        // Passing true for the forced-web flag returns a BrowserFragment instead of the native
        // list, even though no login happened.
        Fragment page = NavigationActivityHelper.getBuyServicesFragment(new Bundle(), true);
        assertTrue(page instanceof BrowserFragment);
        // The page URL carries the studio id 11001 of gym1 as its studioid parameter.
        assertEquals("http://localhost:8089/pages/payment.html?studioid=11001", page.getArguments().getString(BrowserFragment.ARGUMENT_URL));
    }

    @Test
    public void theCardOnFileIsReplacedAfterThePasswordIsChecked() {
        Fragment update = open("gym1", "john@example.com", "secret2", NavigationActivityHelper.getProfileUpdateCCFragment());
        // The card on file for this client ends in 4242. Waiting for it shows the fragment has
        // loaded the client's current card before the test types over it.
        Screens.waitFor(() -> Screens.texts(main).toString().contains("4242"));

        ((EditText) main.findViewById(R.id.card_number)).setText("5555555555554444");
        ((EditText) main.findViewById(R.id.password)).setText("secret2");
        main.findViewById(R.id.update).performClick();
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.profile_updatemyinfo_success)));

        // After an update with the correct password, the client record holds the last four digits
        // of the new number: 4444 from 5555555555554444.
        Map<String, String> fields = standin.Store.get().findClient("11001", "john@example.com").fields;
        assertEquals("4444", fields.get("ClientCreditCard.LastFour"));
        // The neutral button of the success dialog closes the fragment. The test then reads the
        // result code the fragment left on the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.waitFor(() -> !update.isAdded());
        assertEquals(4095, main.getFragmentResult());
    }

    @Test
    public void aWrongPasswordKeepsTheCardOnFile() {
        open("gym1", "john@example.com", "secret2", NavigationActivityHelper.getProfileUpdateCCFragment());
        Screens.waitFor(() -> Screens.texts(main).toString().contains("4242"));

        ((EditText) main.findViewById(R.id.card_number)).setText("5555555555554444");
        ((EditText) main.findViewById(R.id.password)).setText("wrong");
        main.findViewById(R.id.update).performClick();
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.dialog_invalid_login_message)));

        // A wrong password shows the invalid-login message and leaves the stored last four digits
        // at 4242, so no update reached the client record.
        assertEquals("4242", standin.Store.get().findClient("11001", "john@example.com").fields.get("ClientCreditCard.LastFour"));
    }

    /** Opens buy services as the client, taps the service and returns the cart it opens. */
    private ShoppingCartFragment cart(String gymId, String email, String password, String service) {
        BuyServicesFragment buy = (BuyServicesFragment) open(gymId, email, password,
                NavigationActivityHelper.getBuyServicesFragment(new Bundle(), false));
        Screens.waitFor(() -> buy.getListAdapter() != null);
        ListView list = buy.getListView();
        // Services are matched by name. ListView positions count header rows but adapter indexes
        // do not, so the click position adds getHeaderViewsCount to the index i.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && service.equals(((com.weldaza.fma.model.Service) item).getName())) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        // Tapping a service opens the cart as a new fragment, which is returned once it is on top
        // and resumed.
        Screens.waitFor(() -> Screens.shown(main) instanceof ShoppingCartFragment && Screens.shown(main).isResumed());
        return (ShoppingCartFragment) Screens.shown(main);
    }

    /** Answers the balance prompt (or any yes/no dialog) once it shows. */
    private void answer(String title, int button) {
        // Dialogs in these flows appear after an answer arrives, so the helper waits for the title
        // before pressing anything.
        Screens.waitFor(() -> Screens.texts(main).contains(title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Returns only after the dialog has closed, so the next step sees the screen behind it.
        Screens.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private String text(int id) {
        return ((android.widget.TextView) main.findViewById(id)).getText().toString();
    }

    /** From the cart to the checkout screen, once it knows the client's card. */
    private CheckoutFragment checkout() {
        main.findViewById(R.id.checkout_button).performClick();
        Screens.waitFor(() -> Screens.shown(main) instanceof CheckoutFragment && Screens.shown(main).isResumed());
        // The checkout screen shows either the new-card form or the stored-card form, depending on
        // what it learns about the client. Waiting for one of them means that decision has been
        // made.
        Screens.waitFor(() -> main.findViewById(R.id.new_credit_card).getVisibility() == android.view.View.VISIBLE
                || main.findViewById(R.id.stored_credit_card).getVisibility() == android.view.View.VISIBLE);
        return (CheckoutFragment) Screens.shown(main);
    }

    /** Types a new card that expires in January 2031, then pays. */
    private void payWithNewCard(String number) {
        ((EditText) main.findViewById(R.id.card_number)).setText(number);
        main.findViewById(R.id.expiration_date).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based. The expiration field then shows the picked month
        // as MM/YYYY, which the next wait checks.
        picker.updateDate(2031, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> text(R.id.expiration_date).equals("01/2031"));
        main.findViewById(R.id.checkout).performClick();
    }

    private List<Map<String, String>> sales(String siteId) {
        List<Map<String, String>> sales = standin.Store.get().sites.get(siteId).sales;
        // A site with no sales yet has a null list. An empty list stands in for it so that size()
        // gives 0 and the before and after counts compare.
        return sales != null ? sales : new java.util.ArrayList<>();
    }

    @Test
    public void aServiceInTheCartIsPaidWithANewCard() {
        cart("gym1", "jane@example.com", "secret1", "Drop-in Class");
        // Declining the offer to use the account balance keeps the full $18.00 on the cart total.
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("$18.00", text(R.id.shoppingcart_total));

        checkout();
        assertEquals("$18.00", text(R.id.grand_total));
        payWithNewCard("4111 1111 1111 1111");
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.checkout_success)));

        // The newest sale is the last one in the site's list.
        Map<String, String> sale = sales("11001").get(sales("11001").size() - 1);
        assertEquals("Drop-in Class", sale.get("Description"));
        // The regex strips a trailing dot and zeros, so "18", "18.0" and "18.00" all compare as
        // "18".
        assertEquals("18", sale.get("AmountPaid").replaceAll("\\.0+$", ""));
        // The card paid the whole amount, so the account balance stays at 25.00.
        assertEquals("25.00", standin.Store.get().findClient("11001", "jane@example.com").fields.get("AccountBalance"));
    }

    /** Picks a card expiry month in the checkout's date dialog. */
    private void pickExpiry(Calendar month) {
        main.findViewById(R.id.expiration_date).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only year and month matter for a card's expiry, so the day is fixed at 1.
        picker.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
    }

    @Test
    public void aCardExpiringThisMonthIsTakenButNotOneExpiredLastMonth() {
        cart("gym1", "jane@example.com", "secret1", "Drop-in Class");
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_NEGATIVE);
        checkout();
        Calendar month = Calendar.getInstance();

        pickExpiry(month);
        // %tm gives the two-digit month and %<tY reuses the same Calendar for the four-digit year,
        // which matches the field's MM/YYYY form.
        assertEquals(String.format("%tm/%<tY", month), text(R.id.expiration_date));

        // Calendar.add rolls January back to December of the year before, so this also works when
        // the test runs in January.
        month.add(Calendar.MONTH, -1);
        pickExpiry(month);
        assertTrue(Screens.texts(main).contains(main.getString(R.string.dialog_expiration_date_invalid)));
        // The refused month is not written to the field, which still shows the current month.
        assertEquals(String.format("%tm/%<tY", Calendar.getInstance()), text(R.id.expiration_date));
    }

    @Test
    public void aBadCardNumberIsRefusedBeforeAnyCheckout() {
        cart("gym1", "jane@example.com", "secret1", "Drop-in Class");
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_NEGATIVE);
        checkout();
        // Counting the sales before paying lets the final assertion prove that no sale was
        // recorded. This card number differs from the one that pays only in its last digit.
        int before = sales("11001").size();

        payWithNewCard("4111 1111 1111 1112");
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.checkout_cc_number_invalid)));
        assertEquals(before, sales("11001").size());
    }

    @Test
    public void enoughCreditPaysAtOnceWithoutTheCheckoutScreen() {
        cart("gym1", "jane@example.com", "secret1", "Drop-in Class");
        // Accepting the balance applies $18.00 of credit, which brings the total to $0.00.
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals("$0.00", text(R.id.shoppingcart_total));
        assertEquals("-$18.00", text(R.id.shoppingcart_appliedcredit));

        main.findViewById(R.id.checkout_button).performClick();
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.checkout_success)));
        // With nothing left to charge, the checkout button completes the sale without opening
        // CheckoutFragment.
        assertFalse(Screens.shown(main) instanceof CheckoutFragment);
        // The balance drops from 25.00 to 7.00 (25 − 18 = 7).
        assertEquals("7.00", standin.Store.get().findClient("11001", "jane@example.com").fields.get("AccountBalance"));
    }

    @Test
    public void anUnknownPromoCodeIsRefusedAndAKnownOneLowersTheTotal() {
        cart("gym1", "jane@example.com", "secret1", "10 Class Pass");
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_NEGATIVE);

        ((EditText) main.findViewById(R.id.shoppingcart_promo_code)).setText("NOPE");
        main.findViewById(R.id.apply_promo_button).performClick();
        // An unknown code brings up a not-found dialog and leaves the total at $150.00.
        answer(main.getString(R.string.shoppingcart_promo_code_not_found), DialogInterface.BUTTON_POSITIVE);
        assertEquals("$150.00", text(R.id.shoppingcart_total));

        ((EditText) main.findViewById(R.id.shoppingcart_promo_code)).setText("PACK25");
        main.findViewById(R.id.apply_promo_button).performClick();
        // A known code lowers the $150.00 total by $25.00, to $125.00.
        Screens.waitFor(() -> text(R.id.shoppingcart_total).equals("$125.00"));
    }

    @Test
    public void aPennyDifferenceInTheTaxIsPaidWithTheServersTotal() {
        cart("gym3", "sam@example.com", "seattle2", "Drop-in Hot Yoga");
        answer(main.getString(R.string.shoppingcart_account_balance_available_title), DialogInterface.BUTTON_NEGATIVE);
        // The cart shows $27.52 from its own sum. The sale below records the server's total of
        // 27.53, one cent higher, and that is the amount charged.
        assertEquals("$27.52", text(R.id.shoppingcart_total));

        checkout();
        payWithNewCard("4111 1111 1111 1111");
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.checkout_success)));
        assertEquals("27.53", sales("11002").get(sales("11002").size() - 1).get("AmountPaid"));
    }

    @Test
    public void aClassThatNeedsPaymentIsBookedOnceTheServiceIsBought() {
        // Turns on mobile signup and the buy-services tab for the first studio, gym1, and marks
        // the liability release as signed. The class button can then lead on to buying a service.
        com.google.gson.JsonObject settings = standin.Store.get().studios.get(0).info.getAsJsonObject("settings");
        settings.addProperty("allowMobileSignup", true);
        settings.addProperty("enableBuyServicesTab", true);
        standin.Store.get().findClient("11001", "john@example.com").fields.put("LiabilityRelease", "true");
        ScheduleClassesFragment tab = new ScheduleClassesFragment();
        Bundle args = new Bundle();
        main = Screens.openStudio("gym1");
        Screens.logIn(main, "john@example.com", "secret2");
        args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA,
                com.weldaza.fma.accounts.CredentialsManager.getInstance().getScheduleTabs().get(0));
        tab.setArguments(args);
        main.addFragmentToStack(tab);
        Screens.waitFor(() -> tab.isResumed() && tab.getListAdapter() != null && tab.getListAdapter().getCount() > 0);
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            // Morning Flow in three days (stand-in class id 153)
            if (((com.weldaza.fma.model.ClassData) tab.getListAdapter().getItem(i)).getId() == 153) {
                tab.getListView().performItemClick(null, i, i);
            }
        }
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleClassDetail && Screens.shown(main).isResumed()
                && main.findViewById(R.id.class_button).isEnabled());
        main.findViewById(R.id.class_button).performClick();

        // The services offered here are filtered to those the class accepts: the drop-in is listed
        // but the private session is not.
        Screens.waitFor(() -> Screens.shown(main) instanceof BuyServicesFragment && Screens.texts(main).contains("Drop-in Class"));
        assertFalse(Screens.texts(main).contains("Private Session"));
        BuyServicesFragment buy = (BuyServicesFragment) Screens.shown(main);
        for (int i = 0; i < buy.getListAdapter().getCount(); i++) {
            Object item = buy.getListAdapter().getItem(i);
            if (item != null && "Drop-in Class".equals(((com.weldaza.fma.model.Service) item).getName())) {
                buy.getListView().performItemClick(null, i, i);
            }
        }
        Screens.waitFor(() -> Screens.shown(main) instanceof ShoppingCartFragment && Screens.shown(main).isResumed());
        checkout();
        // This client has a card on file, so the checkout comes up with the stored card already
        // chosen and needs no typing.
        assertTrue(((android.widget.CheckBox) main.findViewById(R.id.use_stored_cc)).isChecked());
        main.findViewById(R.id.checkout).performClick();
        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.checkout_success)));
        // Closing the success dialog returns to the class detail. The booking then completes on
        // its own, which is why the wait expects the button to read "Cancel booking".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // back on the class, which books itself: its button now cancels the booking
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleClassDetail
                && text(R.id.class_button).equals("Cancel booking"));
    }
}
