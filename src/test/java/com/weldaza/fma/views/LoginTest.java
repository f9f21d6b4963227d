/*
 * Exercises login, logout, password reset and token refresh through the authentication screen and
 * the client-fetch domain, all against the local server. openLogin reaches the login form from the
 * drawer, whether or not the studio first shows an options fragment. logIn submits, waits for the
 * finish and replays RESULT_OK into the main screen. expireToken swaps in a token with the same
 * access token and state but a zero lifetime and a chosen refresh token, so the next fetch has to
 * refresh. fetchClient and startFetchingClient run that fetch and collect the outcome in a
 * two-slot array. Each test then checks the session, the stored credentials and the drawer
 * entries.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galrelor.domain.Token;
import com.google.gson.Gson;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;
import com.weldaza.fma.views.fragments.ScheduleMainAbstract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application application;

    @Before
    public void setUp() {
        Screens.startServer();
        application = Application.getInstance();
        application.setTutorialViewed();
    }

    /** Drawer "Log in": the authentication screen started for a result, at its login form. */
    private static AuthenticationActivity openLogin(MainNavigationActivity main) {
        // The drawer's login entry must exist, and the screen must have been started for a result
        // with REQUEST_LOGIN.
        assertTrue(Screens.tapMenu(main, main.getString(R.string.menu_login)));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainNavigationActivity.REQUEST_LOGIN, login.requestCode);
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, login.intent).setup().get();
        // A studio that offers create account opens on an options fragment, so its login button is
        // pressed and the form is awaited. Otherwise the form is already the root.
        if (Screens.shown(auth) instanceof AuthenticationOptionsFragment) {
            Screens.shown(auth).getView().findViewById(R.id.login).performClick();
            Screens.waitFor(() -> Screens.shown(auth) instanceof LoginFragment);
        }
        return auth;
    }

    private static void submit(AuthenticationActivity auth, String email, String password) {
        // Views are looked up on the current fragment's view, so the caller must already be on the
        // login form.
        View login = Screens.shown(auth).getView();
        ((TextView) login.findViewById(R.id.username)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Logs in from the drawer and hands the result back to the main screen. */
    private static AuthenticationActivity logIn(MainNavigationActivity main, String email, String password) {
        AuthenticationActivity auth = openLogin(main);
        submit(auth, email, password);
        // Requires RESULT_OK before replaying the result into the main screen with the activity's
        // own intent.
        Screens.waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(main).receiveResult(auth.getIntent(), Activity.RESULT_OK, null);
        return auth;
    }

    /** Replaces the session token with one that has expired, keeping its kind. */
    private static void expireToken(String refreshToken) {
        Token token = MBAuth.getUserToken();
        // A lifetime of zero expires the token at once. The access token is kept, so only the
        // refresh token differs from the live one.
        Token stale = new Gson().fromJson("{\"access_token\":\"" + token.getAccessToken()
                + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":0}", Token.class);
        // The old token's state is carried over, so an anonymous token stays anonymous and a
        // client's token stays a client's.
        MBAuth.setToken(stale, token.getState());
    }

    /** A client fetch through the app's own domain, as the booking screens run it. */
    private static Object[] fetchClient() {
        Object[] outcome = startFetchingClient();
        // Waits until the callback has filled either slot.
        Screens.waitFor(() -> outcome[0] != null || outcome[1] != null);
        return outcome;
    }

    /** Starts a client fetch; its client or error arrives in the array. */
    private static Object[] startFetchingClient() {
        // Slot 0 receives the client and slot 1 the exception; the callback writes both together.
        Object[] outcome = new Object[2];
        // The domain is built with a null activity and takes the credentials singleton directly.
        new ClientViewDomain(CredentialsManager.getInstance(), (Activity) null, new ClientViewDomain.ClientViewDomainListener() {
            public void validationWillStart() {
            }

            public void validationAnonymous() {
            }

            public void validationSubscriberFinished(Client client, Exception e) {
                outcome[0] = client;
                outcome[1] = e;
            }
        }).fetchSubscriberClient(true);
        return outcome;
    }

    @Test
    public void aClientLogsInFromTheDrawerAndShowsInIt() {
        MainNavigationActivity main = Screens.openStudio("gym1");

        AuthenticationActivity auth = logIn(main, "jane@example.com", "secret1");

        // gym1 offers create account: the login form was stacked on the options.
        assertEquals(1, auth.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(MBAuth.isLoggedIn());
        // The cached client id must be the one the store holds for this email.
        assertEquals("100001", CredentialsManager.getInstance().getClientId());
        assertTrue(Screens.drawer(main).contains("Jane Doe"));
        assertTrue(Screens.drawer(main).contains(main.getString(R.string.menu_logout)));
    }

    @Test
    public void logOutFromTheDrawerReturnsToAnonymous() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        logIn(main, "jane@example.com", "secret1");
        // My account is opened and awaited, so logout is tested while a client screen is showing.
        assertTrue(Screens.tapMenu(main, main.getString(R.string.menu_my_account)));
        Screens.waitFor(() -> Screens.texts(main).contains("jane@example.com"));

        assertTrue(Screens.tapMenu(main, main.getString(R.string.menu_logout)));
        Screens.waitFor(() -> Screens.drawer(main).contains(main.getString(R.string.menu_login)));

        // The client's screen went with the client: the schedule is on top again.
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleMainAbstract);
        // Logout must empty the back stack, leaving the schedule as the root.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(Screens.texts(main).contains("jane@example.com"));

        assertFalse(MBAuth.isLoggedIn());
        assertNull(CredentialsManager.getInstance().getClient());
        // No token remains saved for site 11001 after logout.
        assertNull(CredentialsManager.getInstance().getTokenForSubscriber("11001"));
        assertFalse(Screens.drawer(main).contains("Jane Doe"));
        // The studio's calls go on with an anonymous token.
        Screens.waitFor(() -> MBAuth.getUserToken() != null);
        // The token that replaces the client's is in the Access state, the anonymous kind.
        assertEquals(Token.TokenState.Access, MBAuth.getUserToken().getState());
    }

    @Test
    public void forgotPasswordAnswersForAKnownAndAnUnknownEmail() {
        // gym2 has no create-account setting: the login form is the root.
        AuthenticationActivity auth = openLogin(Screens.openStudio("gym2"));
        Screens.shown(auth).getView().findViewById(R.id.forgot_password).performClick();
        Screens.waitFor(() -> Screens.shown(auth) instanceof ForgotPasswordFragment);
        View form = Screens.shown(auth).getView();

        ((TextView) form.findViewById(R.id.user_email)).setText("nobody@example.com");
        // The same form is used first with an unknown email and then with a known one, and each
        // shows its own message.
        form.findViewById(R.id.next).performClick();
        Screens.waitFor(() -> Screens.texts(auth).contains(auth.getString(R.string.forgot_password_failed)));

        ((TextView) form.findViewById(R.id.user_email)).setText("john@example.com");
        form.findViewById(R.id.next).performClick();
        Screens.waitFor(() -> Screens.texts(auth).contains(auth.getString(R.string.forgot_password_success)));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallGoesOn() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        // An anonymous token stays anonymous when refreshed.
        expireToken(MBAuth.getUserToken().getRefreshToken());
        fetchClient();
        assertFalse(MBAuth.isLoggedIn());
        assertNull(CredentialsManager.getInstance().getTokenForSubscriber("11001"));

        logIn(main, "jane@example.com", "secret1");
        // The access token is remembered so the test can show that the refresh replaced it.
        String before = MBAuth.getUserToken().getAccessToken();
        expireToken(MBAuth.getUserToken().getRefreshToken());

        Object[] outcome = fetchClient();

        assertEquals("Jane", ((Client) outcome[0]).getFirstName());
        // The refresh must issue a new access token, keep the client logged in, and update the
        // token saved for site 11001.
        assertNotEquals(before, MBAuth.getUserToken().getAccessToken());
        assertTrue(MBAuth.isLoggedIn());
        assertEquals(MBAuth.getUserToken().getAccessToken(),
                CredentialsManager.getInstance().getTokenForSubscriber("11001").getAccessToken());
    }

    @Test
    public void aRefusedRefreshLogsOut() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        logIn(main, "jane@example.com", "secret1");
        // The server refuses this refresh token. The fetch must then end with an error, and the
        // app must log out.
        expireToken("revoked");

        Object[] outcome = fetchClient();

        assertNotNull(outcome[1]);
        Screens.waitFor(() -> Screens.drawer(main).contains(main.getString(R.string.menu_login)));
        assertNull(CredentialsManager.getInstance().getClient());
        assertNull(CredentialsManager.getInstance().getTokenForSubscriber("11001"));

        // Refused again for the anonymous token: a call held while the refresh ran fails with it.
        Screens.waitFor(() -> MBAuth.getUserToken() != null);
        // The anonymous token that follows logout is expired the same way. Two fetches start back
        // to back, and the second is held while the first one's refresh runs.
        expireToken("revoked");
        Object[] first = startFetchingClient();
        Object[] held = startFetchingClient();
        // Both error slots must fill; nothing else is asserted, so both fetches failing is the
        // whole check.
        Screens.waitFor(() -> first[1] != null && held[1] != null);
    }

    @Test
    public void aWrongPasswordOrAnInactiveClientIsRefused() {
        AuthenticationActivity auth = openLogin(Screens.openStudio("gym2"));

        // A wrong password and an inactive client each show their own message, and the activity
        // stays open.
        submit(auth, "jane@example.com", "wrong");
        Screens.waitFor(() -> Screens.texts(auth).contains(auth.getString(R.string.dialog_invalid_login_message)));

        submit(auth, "ivy@example.com", "secret3");
        Screens.waitFor(() -> Screens.texts(auth).contains(auth.getString(R.string.dialog_inactive_login_message)));

        assertFalse(auth.isFinishing());
        assertFalse(MBAuth.isLoggedIn());
        assertNull(CredentialsManager.getInstance().getClient());
    }

    @Test
    public void aMatchedClientOfAStudioAtTheSameSiteStaysLoggedIn() {
        Screens.openStudio("gym1");
        // Built with no intent, so the activity is not started for a result by the main screen.
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Client matched = new Client();
        matched.setEmail("jane@example.com");
        // The form is given a matched client and the current gym info, as the find-account flow
        // does. Because the match is at the same site, the login is expected to finish with
        // RESULT_OK and a session.
        auth.addFragmentToStack(LoginFragment.newInstance(matched, CredentialsManager.getInstance().getGymInfo()));
        Screens.waitFor(() -> Screens.shown(auth) instanceof LoginFragment);

        ((TextView) Screens.shown(auth).getView().findViewById(R.id.password)).setText("secret1");
        Screens.shown(auth).getView().findViewById(R.id.login).performClick();
        Screens.waitFor(auth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(MBAuth.isLoggedIn());
    }

    @Test
    public void emptyFieldsAreMarked() {
        AuthenticationActivity auth = openLogin(Screens.openStudio("gym2"));
        View login = Screens.shown(auth).getView();

        // A username of only a space counts as empty. Both errors are read right after the click
        // with no wait, so the marks are set during the click itself.
        submit(auth, " ", "");
        assertEquals(auth.getString(R.string.dialog_invalid_username_message),
                ((TextInputLayout) login.findViewById(R.id.emailInputLayout)).getError().toString());

        submit(auth, "jane@example.com", "");
        assertEquals(auth.getString(R.string.dialog_invalid_password_message),
                ((TextInputLayout) login.findViewById(R.id.passwordInputLayout)).getError().toString());
        assertFalse(MBAuth.isLoggedIn());
    }
}
