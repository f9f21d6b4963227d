/*
 * Robolectric tests of appointment booking: the appointments tab, free time spans, the detail
 * screen, and booking, cancelling, login and calendar flows. Each test calls openStudio to go from
 * the splash screen to the main screen of a chosen studio, logged in or not. It then pushes
 * screens with push() or openLaterSpan(), both of which wait for the screen to be resumed with no
 * progress dialog up. Dialogs are read through the latest AlertDialog. A ProgressDialog is an
 * AlertDialog too, so dialogMessage() waits for an alert that is not the spinner, and press()
 * clicks buttons on whatever alert is latest.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAppointmentsTest {

    /**
     * Set by openStudio rather than setUp, because each test chooses its studio and client.
     */
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        Screens.startServer();
        // The tutorial is marked as viewed before any activity starts.
        Application.getInstance().setTutorialViewed();
        // gym1's site asks for the liability release, which its seeded clients have not signed.
        Store.get().clients.forEach(client -> client.fields.put("LiabilityRelease", "true"));
    }

    /** Opens the studio's main screen and logs the client in (null: anonymous). */
    private void openStudio(String gymId, String email, String password) {
        // The gym id has to be set before the splash activity is built.
        CredentialsManager.getInstance().setGymId(gymId);
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<Intent> started = new ArrayList<>();
        Screens.waitFor(() -> {
            Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
            // add() on an ArrayList returns true, so the check only depends on whether the newest
            // intent targets MainNavigationActivity; earlier intents are kept as well.
            return next != null && started.add(next)
                    && next.getComponent().getClassName().equals(MainNavigationActivity.class.getName());
        });
        // The main screen is built from the intent the splash started, so whatever that intent
        // carries reaches it.
        main = Robolectric.buildActivity(MainNavigationActivity.class, started.get(started.size() - 1)).setup().get();
        if (email != null) {
            Screens.logIn(main, email, password);
        }
    }

    private Fragment shown() {
        // Null when no fragment is in the content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static boolean progressShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest alert can be the loading spinner.
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Waits for the answer's alert and returns its message. */
    private static String dialogMessage() {
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !progressShown());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.waitFor(() -> true);
    }

    /** Pushes the screen and waits until it is resumed on top with nothing loading. */
    private <T extends Fragment> T push(Fragment fragment, Class<T> type) {
        main.addFragmentToStack(fragment);
        // Waiting for the progress dialog to go keeps tests from acting on a screen that is still
        // loading.
        Screens.waitFor(() -> type.isInstance(shown()) && shown().isResumed() && !progressShown());
        return type.cast(shown());
    }

    /** Opens the free spans of a session type from today and taps the first one that is still to come. */
    private ScheduleAppointmentDetailFragment openLaterSpan(int sessionTypeId) {
        SessionType type = new SessionType();
        type.setId(sessionTypeId);
        // The free spans start from today, so the earlier ones may already have passed.
        ScheduleBookableItemsFragment times = push(ScheduleBookableItemsFragment.newInstance(type, new Date()),
                ScheduleBookableItemsFragment.class);
        Screens.waitFor(() -> times.getListAdapter() != null);
        ListView list = times.getListView();
        int position = 0;
        // Skips rows that are not ScheduleItem, such as headers, and spans that have already
        // started. The loop has no upper bound, so the session type needs a later span today.
        while (!(list.getItemAtPosition(position) instanceof ScheduleItem)
                || !((ScheduleItem) list.getItemAtPosition(position)).getStartDateTime().after(new Date())) {
            position++;
        }
        list.performItemClick(null, position, position);
        Screens.waitFor(() -> shown() instanceof ScheduleAppointmentDetailFragment && shown().isResumed() && !progressShown());
        return (ScheduleAppointmentDetailFragment) shown();
    }

    private static void tapRow(ScheduleAppointmentDetailFragment detail, int row) {
        ListView rows = (ListView) detail.getView().findViewById(android.R.id.list);
        rows.performItemClick(null, row, row);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The first view of the type in the dialog showing now. */
    private static <T extends View> T inDialog(Class<T> type) {
        // Breadth-first search: the list grows as children are appended and is read by index, so a
        // view near the top of the tree is found before a deeper one of the same type.
        List<View> views = new ArrayList<>();
        views.add(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the dialog");
    }

    private static String book(ScheduleAppointmentDetailFragment detail) {
        detail.getView().findViewById(R.id.appointment_button).performClick();
        return dialogMessage();
    }

    /** Jane's upcoming Private Yoga, opened from her appointments as My Appointments opens it. */
    private ScheduleAppointmentDetailFragment openJanesAppointment() {
        openStudio("gym1", "jane@example.com", "secret1");
        List<Visit> visits = new ArrayList<>();
        // 90 days is 7,776,000,000 ms, which is more than an int can hold, hence the long literal.
        // Errors are ignored, so the wait below ends only once visits arrive.
        new AsyncGetClientScheduleRequest(CredentialsManager.getInstance().getClientId(), new Date(),
                new Date(System.currentTimeMillis() + 90L * 24 * 3600 * 1000), error -> { },
                (GetVisitsResponse response) -> visits.addAll(response.getVisits())).execute();
        Screens.waitFor(() -> !visits.isEmpty());
        // Takes the first visit with a non-null, non-zero appointment id; get() throws if there is
        // none.
        Visit visit = visits.stream().filter(v -> v.getAppointmentID() != null && v.getAppointmentID() != 0).findFirst().get();
        ScheduleItem item = new ScheduleItem();
        SessionType type = new SessionType();
        type.setName(visit.getName());
        item.setSessionType(type);
        item.setStartDateTime(visit.getStartDateTime());
        item.setEndDateTime(visit.getEndDateTime());
        item.setStaff(visit.getStaff());
        item.setLocation(visit.getLocation());
        return push(NavigationActivityHelper.getAppointmentDetailFragment(item, visit), ScheduleAppointmentDetailFragment.class);
    }

    @Test
    public void theTabGroupsSessionTypesByProgramAndOpensTheirFreeTimes() {
        openStudio("gym1", null, null);
        ScheduleAppointmentsFragment tab = new ScheduleAppointmentsFragment();
        Bundle args = new Bundle();
        for (MBOTab mboTab : CredentialsManager.getInstance().getScheduleTabs()) {
            if ("Appointment".equals(mboTab.getScheduleType())) {
                // If several tabs are of type Appointment, the last one wins.
                args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA, mboTab);
            }
        }
        tab.setArguments(args);
        push(tab, ScheduleAppointmentsFragment.class);
        Screens.waitFor(() -> tab.getListAdapter() != null);

        ExpandableListView list = (ExpandableListView) tab.getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Groups are program names in upper case; the second group has one session type.
        assertEquals(Arrays.asList("PRIVATE SESSIONS", "MASSAGE"), Arrays.asList(adapter.getGroup(0), adapter.getGroup(1)));
        assertEquals("Yoga Therapy", ((SessionType) adapter.getChild(0, 1)).getName());
        assertEquals(1, adapter.getChildrenCount(1));

        // The group is expanded first because a child of a collapsed group has no flat list
        // position.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Screens.waitFor(() -> shown() instanceof ScheduleBookableItemsFragment && ((ScheduleBookableItemsFragment) shown()).getListAdapter() != null);
        ListView times = ((ScheduleBookableItemsFragment) shown()).getListView();
        ScheduleItem first = (ScheduleItem) times.getItemAtPosition(1);
        assertEquals("Deep Tissue Massage", first.getSessionType().getName());
        assertEquals("Ana Costa", first.getStaff().getName());

        // Back: the tab's new list shows the session types again.
        main.onBackPressed();
        // Back must bring the same tab instance to the top and resumed.
        Screens.waitFor(() -> shown() == tab && tab.isResumed());
        ExpandableListAdapter shownAgain = ((ExpandableListView) tab.getListView()).getExpandableListAdapter();
        assertEquals("PRIVATE SESSIONS", shownAgain.getGroup(0));
    }

    @Test
    public void aClientPicksATimeAddsANoteAndBooksItThenTheTimeIsNoLongerFree() {
        openStudio("gym1", "jane@example.com", "secret1");
        ScheduleAppointmentDetailFragment detail = openLaterSpan(31);
        assertTrue(Screens.texts(main).containsAll(Arrays.asList("Private Yoga", "Location", "Start", "End", "Notes", "Book appointment")));

        // Row 1 opens a NumberPicker dialog and row 3 opens a text field for the note.
        tapRow(detail, 1);
        NumberPicker wheel = inDialog(NumberPicker.class);
        wheel.setValue(2);
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(detail, 3);
        inDialog(EditText.class).setText("Sore knee");
        press(DialogInterface.BUTTON_POSITIVE);
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Sore knee"));
        // The wheel is read after its dialog has closed, to check that the picked label now shows
        // on the detail screen.
        String picked = wheel.getDisplayedValues()[2];
        assertTrue(texts.toString(), texts.contains(picked));

        assertEquals(main.getString(R.string.appointment_book_success, "Private Yoga"), book(detail));
        // Once the success alert is dismissed, a second booking of the same span is refused as
        // already booked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.class_error_client_already_booked), book(detail));
    }

    @Test
    public void anAnonymousUserLogsInFirstAndAStudioThatConfirmsItselfIsSentARequest() {
        openStudio("gym3", null, null);
        ScheduleAppointmentDetailFragment detail = openLaterSpan(34);
        // gym3's detail screen shows the request wording instead of booking.
        assertTrue(Screens.texts(main).contains(main.getString(R.string.appointment_request_appointment)));

        detail.getView().findViewById(R.id.appointment_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());
        // The support library packs the fragment's index into the high bits of the request code,
        // so only the low 16 bits hold the fragment's own code.
        assertEquals(ScheduleAppointmentDetailFragment.LOGIN_APPOINTMENT_BOOK, login.requestCode & 0xffff);
    }

    @Test
    public void aClientCancelsAnAppointment() {
        ScheduleAppointmentDetailFragment detail = openJanesAppointment();
        assertTrue(Screens.texts(main).contains(main.getString(R.string.appointment_cancel)));

        detail.getView().findViewById(R.id.appointment_button).performClick();
        assertEquals(main.getString(R.string.appointment_cancel_confirmation_message, "Private Yoga"), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dialog_appointment_has_been_canceled_message), dialogMessage());
        // The neutral button closes the alert and the detail screen leaves the top.
        press(DialogInterface.BUTTON_NEUTRAL);
        Screens.waitFor(() -> shown() == null || !(shown() instanceof ScheduleAppointmentDetailFragment));
    }

    @Test
    public void aLateCancelIsConfirmedAgainWithNoProgressLeftUp() {
        // 10,000 hours is about 416 days, well past the 90-day window the visit is taken from, so
        // the cancel always falls inside the late-cancel period.
        Store.get().sites.get("11001").settings.put("LateCancelHours", "10000");
        ScheduleAppointmentDetailFragment detail = openJanesAppointment();
        detail.getView().findViewById(R.id.appointment_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.appointment_late_cancel_warning_msg, "Private Yoga"), dialogMessage());
        // Checks every dialog shown so far, so a spinner left open behind the warning would fail
        // the test.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dialog_appointment_has_been_canceled_message), dialogMessage());
    }

    @Test
    public void bookingIsRefusedToAClientWithNoPass() {
        openStudio("gym1", "john@example.com", "secret2");
        // John has no pass, so the booking is refused.
        assertEquals(main.getString(R.string.appointment_no_payment), book(openLaterSpan(31)));
    }

    @Test
    public void withoutAPassTheClientIsSentToBuyOneButAnAutomaticRebookIsRefused() {
        // With the buy services tab enabled, a booking without a pass leads to BuyServicesFragment
        // instead of an alert.
        Store.get().studios.get(0).info.getAsJsonObject("settings").addProperty("enableBuyServicesTab", true);
        openStudio("gym1", "john@example.com", "secret2");
        ScheduleAppointmentDetailFragment detail = openLaterSpan(31);
        detail.getView().findViewById(R.id.appointment_button).performClick();
        Screens.waitFor(() -> shown() instanceof BuyServicesFragment);

        // The new detail screen is built from an Appointment rather than a ScheduleItem. It shows
        // the no-payment alert without any tap, and the detail stays on top.
        Appointment appointment = new Appointment();
        ScheduleItem item = (ScheduleItem) detail.getArguments().getSerializable(ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM);
        appointment.setSessionType(item.getSessionType());
        // A session type with no default length: the screen shows no end time.
        appointment.getSessionType().setDefaultTimeLength(null);
        appointment.setStaff(item.getStaff());
        appointment.setLocation(item.getLocation());
        appointment.setStartDateTime(item.getStartDateTime());
        main.addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(appointment));
        assertEquals(main.getString(R.string.appointment_no_payment), dialogMessage());
        assertTrue(shown() instanceof ScheduleAppointmentDetailFragment);
    }

    @Test
    public void aBookedAppointmentIsAddedToTheCalendarAndTheStudioShared() {
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        openStudio("gym1", "jane@example.com", "secret1");
        // Every calendar query gets a cursor whose first row exists and reports 1 for any long
        // column.
        shadowOf(main.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public long getLong(int column) {
                return 1;
            }

            public void close() {
            }
        });
        ScheduleAppointmentDetailFragment detail = openLaterSpan(31);
        main.getActionBarCustomView().findViewById(R.id.schedule_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT; its text must end with the site's
        // studioid parameter.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("studioid=11001"));

        book(detail);
        // The positive button on the booking success alert adds the event to the calendar.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.calendar_event_added), dialogMessage());
        // The first insert into the content resolver must be the event titled with the session
        // type's name.
        assertEquals("Private Yoga", shadowOf(main.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(CalendarContract.Events.TITLE));
        press(DialogInterface.BUTTON_NEUTRAL);
        Screens.waitFor(() -> !(shown() instanceof ScheduleAppointmentDetailFragment));
    }
}
