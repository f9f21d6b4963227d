/*
 * Drives the create-account, find-account and update-my-info flows through the real activities
 * against the local server and its in-memory store. Results are checked both in that store and in
 * the app's credentials and session. Helpers open the form at gym1, wait until its fields exist,
 * and type values through each field's widget so the form's own binding runs. Each test clicks the
 * form's button, waits for the resulting dialog or text, and dismisses it so the activity can
 * finish or return. The cases cover a new account that ends logged in, a match at another studio
 * that prefills a local account, a profile update, a duplicate email, and a typed value kept
 * across recreation.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.CreateAccountClientMatchesFragment;
import com.weldaza.fma.views.fragments.LocationPickerFragment;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.fma.views.widgets.SmartSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ClientRecord;
import standin.Store;
import standin.Studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    private Application application;

    @Before
    public void setUp() {
        Screens.startServer();
        application = Application.getInstance();
        application.setTutorialViewed();
    }

    /** The authentication screen's "create account" at gym1, whose settings offer it. */
    private ActivityController<AuthenticationActivity> openCreateAccount() {
        // The studio is chosen before the authentication activity is built, so that activity
        // starts with gym1's settings.
        Screens.openStudio("gym1");
        ActivityController<AuthenticationActivity> auth = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        // Clicks create account on the first fragment. The controller is returned rather than the
        // activity, so a caller can recreate the activity.
        Screens.shown(auth.get()).getView().findViewById(R.id.create_account).performClick();
        return auth;
    }

    /** Waits for the shown form's fields, then enters each value through its field's widget. */
    private static void type(FMAActivity activity, Object... fieldsAndValues) {
        // Polls until the shown fragment has a view holding the FirstName field, which is taken as
        // the sign that the form is built. Called with no pairs, the helper only waits.
        Screens.waitFor(() -> Screens.shown(activity).getView() != null
                && Screens.shown(activity).getView().findViewWithTag(CreateAccountFields.FirstName) != null);
        View form = Screens.shown(activity).getView();
        // Arguments come in pairs, a field tag at the even index and its value next. An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-String value throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            ((CreateAccountFieldView<?>) form.findViewWithTag(fieldsAndValues[i])).setWidgetValue((String) fieldsAndValues[i + 1]);
        }
    }

    /** Fills gym1's form (site 11001 also asks for birth date, mobile phone and the release). */
    private static void fillForm(FMAActivity activity, String email, String password) {
        // Password and ConfirmPassword get the same value, so the confirmation rule passes. The
        // birth date makes the client older than thirteen.
        type(activity, CreateAccountFields.FirstName, "Ann", CreateAccountFields.LastName, "Lane",
                CreateAccountFields.Email, email, CreateAccountFields.Password, password,
                CreateAccountFields.ConfirmPassword, password, CreateAccountFields.Country, "US",
                CreateAccountFields.MobilePhone, "5035550150", CreateAccountFields.BirthDate, "1992-06-01",
                CreateAccountFields.LiabilityRelease, "true");
    }

    /** The names of the studio's locations that the app keeps. */
    private static List<String> locationNames() {
        List<String> names = new ArrayList<>();
        // Names are collected so the list can be compared before and after a flow.
        CredentialsManager.getInstance().getLocations().forEach(location -> names.add(location.getName()));
        return names;
    }

    private static void waitForText(Activity activity, String text) {
        // Polls the texts on screen until the given string appears.
        Screens.waitFor(() -> Screens.texts(activity).contains(text));
    }

    @Test
    public void aNewClientCreatesAnAccountAndIsLoggedIn() {
        AuthenticationActivity auth = openCreateAccount().get();
        fillForm(auth, "ann@example.com", "annpass1");

        // The same create_account id, now on the form, submits it.
        Screens.shown(auth).getView().findViewById(R.id.create_account).performClick();
        waitForText(auth, auth.getString(R.string.profile_create_account_success));
        // The success dialog's neutral button is clicked; after that the activity is expected to
        // finish with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.waitFor(auth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The record is looked up at site 11001 by email, and its password and last name must be
        // what was typed.
        ClientRecord created = Store.get().findClient("11001", "ann@example.com");
        assertEquals("annpass1", created.password);
        assertEquals("Lane", created.fields.get("LastName"));
        assertTrue(MBAuth.isLoggedIn());
        // The cached client id must be the new record's id, and the session token must be the one
        // stored for subscriber 11001.
        assertEquals(created.id, CredentialsManager.getInstance().getClientId());
        assertEquals(CredentialsManager.getInstance().getTokenForSubscriber("11001").getAccessToken(),
                MBAuth.getUserToken().getAccessToken());
    }

    @Test
    public void aClientOfAnotherStudioIsFoundAndLogsInThere() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        // gym1's tabs and locations are recorded before any other studio is touched, so the end of
        // the test can compare against them.
        List<String> tabs = new ArrayList<>();
        CredentialsManager.getInstance().getScheduleTabs().forEach(tab -> tabs.add(tab.getName()));
        List<String> locations = locationNames();
        assertTrue(Screens.tapMenu(main, main.getString(R.string.menu_login)));
        // The login intent is kept so the result can be handed back to the main screen later.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, login).setup().get();
        Screens.shown(auth).getView().findViewById(R.id.create_account).performClick();
        // Only the names are typed; find_account searches with them.
        type(auth, CreateAccountFields.FirstName, "Sam", CreateAccountFields.LastName, "Lee");
        Screens.shown(auth).getView().findViewById(R.id.find_account).performClick();

        // The picker offers the studios with another studio id: Seattle (US) and Vancouver (Canada).
        Screens.waitFor(() -> Screens.shown(auth) instanceof LocationPickerFragment && Screens.shown(auth).getView() != null);
        View picker = Screens.shown(auth).getView();
        ((SmartSpinner) picker.findViewById(R.id.country)).setSelection(2);
        Screens.waitFor(picker.findViewById(R.id.save_location)::isEnabled);

        // Seattle's info fails to load once: dismissed, the error leaves gym1 in place for another try.
        Studio seattle = Store.get().studios.stream().filter(studio -> studio.id.equals("gym3")).findFirst().get();
        JsonObject info = seattle.info;
        // Clearing the stored info makes loading that studio fail. The original object is held in
        // info and put back for the second try.
        seattle.info = null;
        picker.findViewById(R.id.save_location).performClick();
        // ProgressDialog is an AlertDialog too and may be the latest one while loading, so it is
        // skipped until the error dialog shows.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // After the error is cancelled, the gym id and site must still be gym1's.
        assertEquals("gym1", CredentialsManager.getInstance().getGymId());
        assertEquals("11001", CredentialsManager.getInstance().getGymCredentials().getSiteid());
        seattle.info = info;
        picker.findViewById(R.id.save_location).performClick();

        // The retry reaches the match list, yet the gym id is still gym1, so the other studio was
        // only consulted.
        Screens.waitFor(() -> Screens.shown(auth) instanceof CreateAccountClientMatchesFragment);
        assertEquals("gym1", CredentialsManager.getInstance().getGymId());
        ListView matches = (ListView) Screens.shown(auth).getView().findViewById(R.id.client_matches);
        // Exactly one record matches; clicking position 0 opens the login form for it.
        assertEquals(1, matches.getCount());
        matches.performItemClick(null, 0, 0);

        Screens.waitFor(() -> Screens.shown(auth) instanceof LoginFragment && Screens.shown(auth).getView() != null);
        View form = Screens.shown(auth).getView();
        ((TextView) form.findViewById(R.id.password)).setText("seattle2");
        form.findViewById(R.id.login).performClick();

        // Logged in at Seattle, the app creates the account here from that record.
        type(auth);
        assertTrue(Screens.texts(auth).contains("sam@example.com"));
        assertEquals("11001", CredentialsManager.getInstance().getGymCredentials().getSiteid());
        assertFalse(MBAuth.isLoggedIn());

        // The account is made at gym1, whose main screen keeps its own tabs and locations.
        type(auth, CreateAccountFields.Password, "sampass1", CreateAccountFields.ConfirmPassword, "sampass1",
                CreateAccountFields.LiabilityRelease, "true");
        Screens.shown(auth).getView().findViewById(R.id.create_account).performClick();
        waitForText(auth, auth.getString(R.string.profile_create_account_success));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.waitFor(auth::isFinishing);
        // Replays RESULT_OK into the main screen with the original login intent, as the system
        // would after the activity finishes.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        // The drawer must still hold the tabs recorded earlier, and the location names must be
        // unchanged.
        assertTrue(Screens.drawer(main).containsAll(tabs));
        assertEquals(locations, locationNames());
    }

    @Test
    public void updatingMyInfoChangesTheClientAtTheServer() {
        // The username and password are stored before the studio opens; no login screen is used in
        // this test.
        CredentialsManager.getInstance().setClientUsername("jane@example.com");
        CredentialsManager.getInstance().setClientPassword("secret1");
        MainNavigationActivity main = Screens.openStudio("gym1");
        // The update-my-info fragment is pushed directly instead of being reached through the
        // menu.
        main.addFragmentToStack(NavigationActivityHelper.getProfileUpdateMyInfoFragment());

        type(main, CreateAccountFields.LastName, "Roe", CreateAccountFields.LiabilityRelease, "true");
        Screens.shown(main).getView().findViewById(R.id.create_account).performClick();
        // The update first asks for confirmation; the positive button sends it, and then the
        // success text must appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(main, main.getString(R.string.profile_updatemyinfo_success));

        // Both the server's record and the cached client must carry the new last name.
        assertEquals("Roe", Store.get().findClient("11001", "jane@example.com").fields.get("LastName"));
        assertEquals("Roe", CredentialsManager.getInstance().getClient().getLastName());
    }

    @Test
    public void anEmailAlreadyUsedIsRefusedWithTheServerMessage() {
        AuthenticationActivity auth = openCreateAccount().get();
        // This email already belongs to a client in the store, so the server refuses it. Its
        // message must appear inside the create_account_error text.
        fillForm(auth, "jane@example.com", "another1");

        Screens.shown(auth).getView().findViewById(R.id.create_account).performClick();

        waitForText(auth, auth.getString(R.string.create_account_error,
                "The email address jane@example.com is already used by another client"));
        // After the refusal there is no session and no cached client.
        assertFalse(MBAuth.isLoggedIn());
        assertNull(CredentialsManager.getInstance().getClient());
    }

    @Test
    public void aTypedEmailOutlivesARecreatedScreen() {
        ActivityController<AuthenticationActivity> auth = openCreateAccount();
        type(auth.get(), CreateAccountFields.Email, "ann@example.com");

        // Recreating destroys and rebuilds the activity. type with no pairs waits for the rebuilt
        // form, and then the typed email must still be on screen.
        auth.recreate();

        type(auth.get());
        assertTrue(Screens.texts(auth.get()).contains("ann@example.com"));
    }
}
