/*
 * Robolectric tests for the enrollments tab and its enrollment detail, run against the same local
 * server, with every seeded client's liability release marked signed before each test. openTab
 * walks from the splash activity to the main activity, optionally logs a client in, and pushes the
 * tab built from the schedule tab whose type is "Enrollment". names reads the row titles, open
 * taps one and waits for its detail, and enroll taps the detail's button and returns the resulting
 * alert message, so tests check the listing, capacity filtering, login before enrolling and the
 * refusals.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleEnrollmentsTest {

    /**
     * Set by openTab and read by the login and shown-screen helpers.
     */
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        Screens.startServer();
        Application.getInstance().setTutorialViewed();
        // gym1's site asks for the liability release, which its seeded clients have not signed.
        Store.get().clients.forEach(client -> client.fields.put("LiabilityRelease", "true"));
    }

    /** Opens gym1's main screen, logs the client in (null: anonymous) and opens its enrollments tab. */
    private ScheduleEnrollmentsFragment openTab(String email, String password) {
        CredentialsManager.getInstance().setGymId("gym1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<Intent> started = new ArrayList<>();
        Screens.waitFor(() -> {
            Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
            return next != null && started.add(next)
                    && next.getComponent().getClassName().equals(MainNavigationActivity.class.getName());
        });
        // Started with the splash's last intent, which is the main activity's own.
        main = Robolectric.buildActivity(MainNavigationActivity.class, started.get(started.size() - 1)).setup().get();
        if (email != null) {
            login(email, password);
        }
        ScheduleEnrollmentsFragment tab = new ScheduleEnrollmentsFragment();
        Bundle args = new Bundle();
        // The last tab of type "Enrollment" wins; if there is none the fragment gets no
        // ARG_TAB_DATA.
        for (MBOTab mboTab : CredentialsManager.getInstance().getScheduleTabs()) {
            if ("Enrollment".equals(mboTab.getScheduleType())) {
                args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA, mboTab);
            }
        }
        tab.setArguments(args);
        main.addFragmentToStack(tab);
        // Ready once resumed, with an adapter and no progress dialog on top.
        Screens.waitFor(() -> tab.isResumed() && tab.getListAdapter() != null && !progressShown());
        return tab;
    }

    private void login(String email, String password) {
        Screens.logIn(main, email, password);
    }

    private static boolean progressShown() {
        // ProgressDialog is an AlertDialog, so the latest alert may be the progress dialog itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static List<String> names(ScheduleEnrollmentsFragment tab) {
        List<String> names = new ArrayList<>();
        ListView list = tab.getListView();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            names.add(((TextView) tab.getListAdapter().getView(i, null, list).findViewById(R.id.class_row_name)).getText().toString());
        }
        return names;
    }

    /** Taps the enrollment of that name in the tab and waits for its detail. */
    private ScheduleEnrollmentDetailFragment open(ScheduleEnrollmentsFragment tab, String name) {
        // A name not in the list gives -1, and the click then goes to position -1.
        int position = names(tab).indexOf(name);
        tab.getListView().performItemClick(null, position, position);
        Screens.waitFor(() -> shown() instanceof ScheduleEnrollmentDetailFragment && shown().isResumed());
        return (ScheduleEnrollmentDetailFragment) shown();
    }

    /** Taps Enroll and returns the message of the dialog the answer shows. */
    private static String enroll(ScheduleEnrollmentDetailFragment detail) {
        detail.getView().findViewById(R.id.class_button).performClick();
        // Waits for the answer's alert, not the progress dialog shown while the request runs.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !progressShown());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theTabListsTheWorkshopsStillRunningAndOpensOne() {
        ScheduleEnrollmentsFragment tab = openTab(null, null);
        // Rows appear in this order; only enrollments still running are listed.
        assertEquals(Arrays.asList("Inversions Workshop", "Beginner Series"), names(tab));

        open(tab, "Beginner Series");
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Beginner Series", "Enroll")));
        // The detail has one text starting with the dates and containing the description.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Dates:") && text.contains("Yoga from the ground up.")));
    }

    @Test
    public void anEnrollmentWithNoRoomLeftIsLeftOut() {
        Store.get().sites.get("11001").schedules.stream().filter(s -> s.get("Name").equals("Beginner Series"))
                .forEach(s -> s.put("Capacity", "2"));
        assertEquals(Arrays.asList("Inversions Workshop"), names(openTab(null, null)));
    }

    @Test
    public void anAnonymousUserLogsInFirstThenIsEnrolled() {
        ScheduleEnrollmentDetailFragment detail = open(openTab(null, null), "Beginner Series");
        detail.getView().findViewById(R.id.class_button).performClick();
        // Enrolling while anonymous starts authentication for a result.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());

        login("jane@example.com", "secret1");
        // The result goes straight to the detail fragment with its login request code, which makes
        // it enroll the now logged-in client.
        detail.onActivityResult(ScheduleEnrollmentDetailFragment.LOGIN_ENROLLMENT_BOOK, Activity.RESULT_OK, null);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !progressShown());
        assertEquals(main.getString(R.string.enrollment_book_success, "Beginner Series"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aWorkshopAlreadyUnderWayIsBookedFromToday() {
        ScheduleEnrollmentDetailFragment detail = open(openTab("jane@example.com", "secret1"), "Inversions Workshop");
        // A workshop already under way can still be joined, and enrolling succeeds.
        assertEquals(main.getString(R.string.enrollment_book_success, "Inversions Workshop"), enroll(detail));
    }

    @Test
    public void enrollingIsRefusedWithoutAPassAndWhenAlreadyEnrolled() {
        ScheduleEnrollmentDetailFragment detail = open(openTab("john@example.com", "secret2"), "Beginner Series");
        // The second client has no pass, so the enrollment is refused.
        assertEquals(main.getString(R.string.class_error_no_payment_options), enroll(detail));

        // Logging in on the same detail switches the client used by the next enroll.
        login("jane@example.com", "secret1");
        assertEquals(main.getString(R.string.enrollment_book_success, "Beginner Series"), enroll(detail));
        // A second enrollment by the same client is refused as already booked.
        assertEquals(main.getString(R.string.class_error_client_already_booked), enroll(detail));
    }
}
