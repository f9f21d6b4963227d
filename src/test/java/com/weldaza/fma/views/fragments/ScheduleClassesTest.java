/*
 * Robolectric tests for the schedule classes tab and its class detail screen, run against a local
 * server started in setUp and seeded from Store, whose studio settings, site schedules and
 * bookings each test edits before opening screens. openClasses goes from the splash activity to
 * the main activity, optionally logs a client in, then pushes the classes tab and waits for its
 * first page. The helpers then read rows, open a class, tap detail buttons and read alert
 * messages. Most of them poll through Screens.waitFor until no progress dialog is showing, so each
 * step sees the screen after the server has answered.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Site;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleClassesTest {

    // class ids of the stand-in's site 11001: schedule id x 100 + day offset + 50
    private static final int MORNING_FLOW_IN_3_DAYS = 153;
    /**
     * Schedule 3 on day offset 1 (3 x 100 + 1 + 50); its rows show "Waitlist".
     */
    private static final int SUNSET_SOLD_OUT_TOMORROW = 351;
    /**
     * Schedule 4 on day offset 2; its row shows "Full" and its detail hides the main button.
     */
    private static final int TINY_ROOM_YIN_IN_2_DAYS = 452;

    /**
     * Kept so tests can pause and resume the main activity around a login started for a result.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity main;
    /**
     * A new fragment is created by each openClasses call; the row and click helpers all read this
     * field.
     */
    private ScheduleClassesFragment tab;

    @Before
    public void setUp() {
        // Each test gets a fresh server, and the Store edits made before openClasses are what the
        // app loads.
        Screens.startServer();
        Application.getInstance().setTutorialViewed();
    }

    /** gym1's settings in the stand-in (the studio info the app loads). */
    private static JsonObject settings() {
        // Gson returns the member object itself, so addProperty on the result changes the settings
        // the app receives.
        return Store.get().studios.get(0).info.getAsJsonObject("settings");
    }

    private static Site site() {
        return Store.get().sites.get("11001");
    }

    /** Opens gym1's main screen, logs the client in (null: anonymous) and shows its classes tab. */
    private void openClasses(String email, String password) {
        // Set before the splash runs, so the splash and the screens it starts work with gym1.
        CredentialsManager.getInstance().setGymId("gym1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<Intent> started = new ArrayList<>();
        // Every started intent is collected (add always returns true), and polling stops at the
        // first one for MainNavigationActivity, which is therefore the last element.
        Screens.waitFor(() -> {
            Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
            return next != null && started.add(next)
                    && next.getComponent().getClassName().equals(MainNavigationActivity.class.getName());
        });
        // Building with the splash's own intent keeps any extras the splash put on it.
        controller = Robolectric.buildActivity(MainNavigationActivity.class, started.get(started.size() - 1)).setup();
        main = controller.get();
        if (email != null) {
            // Login happens before the tab exists, so its first load already carries the client's
            // bookings.
            login(email, password);
        }
        tab = new ScheduleClassesFragment();
        Bundle args = new Bundle();
        // The first schedule tab's data tells the fragment which schedule to list.
        args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA, CredentialsManager.getInstance().getScheduleTabs().get(0));
        tab.setArguments(args);
        main.addFragmentToStack(tab);
        // The tab is ready only once it is resumed, has an adapter and its loading dialog is gone.
        Screens.waitFor(() -> tab.isResumed() && tab.getListAdapter() != null && !loading());
    }

    private void login(String email, String password) {
        // The client has signed the studio's liability release, which the studio requires to book.
        Store.get().findClient("11001", email).fields.put("LiabilityRelease", "true");
        Screens.logIn(main, email, password);
    }

    private static boolean loading() {
        // Only the latest dialog is checked; a progress dialog hidden behind a newer dialog does
        // not count as loading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private <T extends Fragment> T waitShown(Class<T> type) {
        Screens.waitFor(() -> type.isInstance(shown()) && shown().isResumed() && !loading());
        return type.cast(shown());
    }

    /** The tab's rows: a day header before the first class of each day, then "name state" per class. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // never share views.
            View row = tab.getListAdapter().getView(i, null, tab.getListView());
            TextView header = (TextView) row.findViewById(R.id.class_day_header);
            // The header is visible only on a day's first class, so each day's date appears once,
            // just before that day's classes.
            if (header.getVisibility() == View.VISIBLE) {
                rows.add(header.getText().toString());
            }
            // Trimming turns a row with an empty state into just its name, such as "Morning Flow".
            rows.add((((TextView) row.findViewById(R.id.class_row_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.class_row_state)).getText()).trim());
        }
        return rows;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // The full date format in the default locale; tests compare these strings with the tab's
        // day headers.
        return DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime());
    }

    /** Picks the day in the tab's calendar dialog, moving from the tab's month to the day's month. */
    private void pickDay(int offset) {
        main.getActionBarCustomView().findViewById(R.id.schedule_calendar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DATE, offset);
        Calendar shown = tab.getCalendar();
        // Whole months between the tab's calendar and the target, e.g. tab in month 11 of one year
        // and target in month 0 of the next gives 12 + 0 - 11 = 1 step forward.
        int months = (target.get(Calendar.YEAR) - shown.get(Calendar.YEAR)) * 12 + target.get(Calendar.MONTH) - shown.get(Calendar.MONTH);
        // The dialog's first content child holds, as its own first child, the month header with
        // its arrows.
        ViewGroup header = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        header = (ViewGroup) header.getChildAt(0);
        for (int i = 0; i < Math.abs(months); i++) {
            // Child 2 of the header is clicked to move forward a month and child 0 to move back.
            header.getChildAt(months > 0 ? 2 : 0).performClick();
        }
        // Clicks the first clickable view whose text is the day number, searching depth-first
        // through the whole window.
        clickText(dialog.getWindow().getDecorView(), String.valueOf(target.get(Calendar.DAY_OF_MONTH)));
        // The dialog must close and the tab reload for the chosen day before tests read rows.
        Screens.waitFor(() -> !dialog.isShowing() && !loading());
    }

    private static boolean clickText(View view, String text) {
        // A match clicks and returns performClick's result, which stops the search.
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // False when no view in this subtree matched.
        return false;
    }

    /** Taps the tab's row of the class and waits for its detail to load. */
    private ScheduleClassDetail openClass(int classId) {
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            // Compares the adapter's ClassData ids, so day headers, which are part of a row rather
            // than items, never match.
            if (((ClassData) tab.getListAdapter().getItem(i)).getId() == classId) {
                tab.getListView().performItemClick(null, i, i);
                return waitShown(ScheduleClassDetail.class);
            }
        }
        // The failure lists the visible rows to show which classes were loaded.
        throw new AssertionError("no class " + classId + " in " + rows());
    }

    private static String text(Fragment screen, int id) {
        View view = screen.getView().findViewById(id);
        // A hidden view reads as "", so tests can assert a button disappeared by comparing with
        // the empty string.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Taps a button of the detail; the button must be showing and enabled. */
    private static void tap(Fragment screen, int id) {
        View button = screen.getView().findViewById(id);
        // Fails the test at once if the button is hidden or disabled, instead of clicking a view
        // the user could not press.
        assertTrue(button.getVisibility() == View.VISIBLE && button.isEnabled());
        button.performClick();
        Screens.waitFor(() -> true);
    }

    /** The alert showing now (not a progress), once the answer that shows it has arrived. */
    private static AlertDialog alert() {
        // A one-element array lets the lambda store the dialog it finds.
        AlertDialog[] found = new AlertDialog[1];
        Screens.waitFor(() -> {
            // Reset on each poll so a dialog that has since closed is not returned.
            found[0] = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is excluded explicitly; the last
                // matching shown dialog is kept.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            // Waiting also for no progress dialog means the alert read is the one shown after the
            // server answered.
            return found[0] != null && !loading();
        });
        return found[0];
    }

    private static String dialogMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void press(int button) {
        // Presses the button on the alert showing now, then waits for any request the press
        // started.
        alert().getButton(button).performClick();
        Screens.waitFor(() -> !loading());
    }

    @Test
    public void theClassesTabListsTheClassesFromTheChosenDayAndOpensOne() {
        openClasses(null, null);
        List<String> rows = rows();
        // The row right after tomorrow's header is the first class of that day.
        assertEquals("Morning Flow", rows.get(rows.indexOf(day(1)) + 1));
        // The first page stops before the seventh day, which is loaded only by scrolling.
        assertFalse(rows.contains(day(7)));

        // Scrolled to its end, the list loads the next week.
        ListView list = tab.getListView();
        // Gives the list a 480 by 800 size and layout so scrolling moves through real rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Scrolls well past the end of the first page so the tab starts loading more.
        list.scrollListBy(5000);
        Screens.waitFor(() -> rows().contains(day(7)) && !tab.isLoadingMore());
        // The second page runs at least through day 13.
        assertTrue(rows().contains(day(13)));

        // Forty days ahead has no classes, so the empty view with the schedule_empty text is
        // shown.
        pickDay(40);
        assertEquals(View.VISIBLE, tab.getEmptyView().getVisibility());
        assertEquals(main.getString(R.string.schedule_empty), tab.getEmptyView().getText().toString());

        pickDay(10);
        assertEquals(View.GONE, tab.getEmptyView().getVisibility());
        // After picking day 10 the list starts at that day, so row 0 is its header and adapter
        // item 0 is its first class.
        assertEquals(day(10), rows().get(0));
        tab.getListView().performItemClick(null, 0, 0);
        ScheduleClassDetail detail = waitShown(ScheduleClassDetail.class);
        assertEquals("Morning Flow", text(detail, R.id.class_name));
        assertTrue(text(detail, R.id.class_detail).contains("A steady flow to start the day."));
    }

    @Test
    public void aClientBooksAClassAndCancelsIt() {
        // With mobile signup allowed the detail offers booking; without it (see the calendar test)
        // the button adds to the calendar.
        settings().addProperty("allowMobileSignup", true);
        openClasses("jane@example.com", "secret1");
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        assertEquals("Book", text(detail, R.id.class_button));

        tap(detail, R.id.class_button);
        assertEquals("You are booked for Morning Flow.", dialogMessage());
        // The negative button closes the success alert; the button then changes once the detail
        // has reloaded.
        press(DialogInterface.BUTTON_NEGATIVE);
        Screens.waitFor(() -> "Cancel booking".equals(text(detail, R.id.class_button)));

        tap(detail, R.id.class_button);
        // Confirms the cancel question; the cancel result alert follows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Your booking for Morning Flow has been canceled.", dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        Screens.waitFor(() -> "Book".equals(text(detail, R.id.class_button)));
    }

    @Test
    public void anAnonymousClientLogsInFirstAndTheClassIsBookedOnReturn() {
        settings().addProperty("allowMobileSignup", true);
        openClasses(null, null);
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        tap(detail, R.id.class_button);
        // Booking while anonymous starts the authentication activity for a result instead of
        // booking.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());

        // The activity is paused during the login and resumed after the result, as it would be
        // behind the authentication screen.
        controller.pause();
        login("jane@example.com", "secret1");
        // Delivering RESULT_OK for the login intent makes the detail book the class it was
        // showing.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("You are booked for Morning Flow.", dialogMessage());
    }

    @Test
    public void aClientWhoLogsInAtAClassSheHasBookedIsOfferedToCancelIt() {
        settings().addProperty("allowMobileSignup", true);
        Map<String, String> booking = new HashMap<>();
        // Client 100001 is the client logged in below; schedule 1 on day 3 is class 153.
        booking.put("Client", "100001");
        booking.put("Schedule", "1");
        booking.put("Day", "3");
        site().bookings.add(booking);
        openClasses(null, null);
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        // The tap happens while anonymous, so the tab did not know about the booking.
        tap(detail, R.id.class_button);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();

        controller.pause();
        login("jane@example.com", "secret1");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        controller.resume();
        // The class is loaded again with her visits: it is booked, so it isn't booked twice.
        assertEquals("Cancel your booking for Morning Flow?", dialogMessage());
        assertEquals("Cancel booking", text(detail, R.id.class_button));
    }

    @Test
    public void aClientJoinsTheWaitlistOfAFullClassAndLeavesIt() {
        settings().addProperty("allowMobileSignup", true);
        openClasses("jane@example.com", "secret1");
        // At a single studio the class shows its prerequisites too.
        ArrayList<Gym> gyms = new ArrayList<>();
        gyms.add(Application.getInstance().getSelectedGym());
        CredentialsManager.getInstance().setGyms(gyms);
        // The row state for this class is "Waitlist", so the main button offers to join it.
        ScheduleClassDetail detail = openClass(SUNSET_SOLD_OUT_TOMORROW);
        assertEquals("Join waitlist", text(detail, R.id.class_button));
        assertTrue(text(detail, R.id.class_detail).startsWith("Prerequisites\nSome yoga experience."));

        tap(detail, R.id.class_button);
        assertEquals("You are on the waitlist of Sunset Sold Out.", dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        Screens.waitFor(() -> "Leave waitlist".equals(text(detail, R.id.class_button)));

        tap(detail, R.id.class_button);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You left the waitlist of Sunset Sold Out.", dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        Screens.waitFor(() -> "Join waitlist".equals(text(detail, R.id.class_button)));
    }

    @Test
    public void aBookedClientChecksInJustBeforeTheClass() {
        // A class in five minutes that jane is booked into.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 5);
        // Offset 0 when five minutes from now is still today, otherwise 1; e.g. a start of 00:03
        // computed at 23:58 is tomorrow.
        int offset = start.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1;
        // A copy of schedule 0 so its other fields are reused without changing the original.
        Map<String, String> schedule = new HashMap<>(site().schedules.get(0));
        schedule.put("ID", "9");
        schedule.put("Name", "Quick Flow");
        // Formats the start as hours and minutes, e.g. 09:05, using the same Calendar twice
        // through the relative index.
        schedule.put("Time", String.format("%tH:%<tM", start));
        // From and To equal the offset, so the schedule has exactly one class.
        schedule.put("From", String.valueOf(offset));
        schedule.put("To", String.valueOf(offset));
        site().schedules.add(schedule);
        Map<String, String> booking = new HashMap<>();
        booking.put("Client", "100001");
        booking.put("Schedule", "9");
        booking.put("Day", String.valueOf(offset));
        site().bookings.add(booking);

        openClasses("jane@example.com", "secret1");
        // Schedule 9 on the chosen day, by the id rule above.
        ScheduleClassDetail detail = openClass(900 + offset + 50);
        assertEquals("Cancel booking", text(detail, R.id.class_button));
        assertEquals("Check me in", text(detail, R.id.book_multiple));

        tap(detail, R.id.book_multiple);
        Screens.waitFor(() -> !loading());
        // After checking in, the check-in button is no longer visible.
        assertEquals("", text(detail, R.id.book_multiple));
    }

    @Test
    public void aClassIsSharedAndAddedToTheCalendar() {
        settings().addProperty("allowMobileSignup", false);
        openClasses(null, null);
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);

        main.getActionBarCustomView().findViewById(R.id.schedule_share).performClick();
        Intent chooser = shadowOf(Application.getInstance()).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT, and the shared text is in that
        // inner intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("I'm going to Morning Flow at Rose City Yoga") && shared.endsWith("studioid=11001"));

        // The studio doesn't allow booking in the app, so the class can only go into the calendar.
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // A calendar cursor that reports one row and returns 3 for every long column, so the
        // calendar id found is 3.
        shadowOf(main.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 3;
            }

            // Closing does nothing; the fake cursor holds nothing to release.
            @Override
            public void close() {
            }
        });
        assertEquals("Add to calendar", text(detail, R.id.class_button));
        tap(detail, R.id.class_button);
        assertEquals("Added to your calendar.", dialogMessage());
        // The first insert on the content resolver is the calendar event.
        ContentValues event = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Morning Flow", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));

        press(DialogInterface.BUTTON_NEUTRAL);
        // Closing the success alert leaves the detail and returns to the classes tab.
        assertTrue(shown() instanceof ScheduleClassesFragment);
    }

    @Test
    public void theStaffMemberOfTheHeaderOpensTheirInfo() {
        // Shows instructor names on the class detail.
        settings().addProperty("instructorNameAvailable", true);
        openClasses(null, null);
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        assertEquals("Maya Lin", text(detail, R.id.class_instructor));

        // The staff row opens the staff info screen for the class's instructor.
        detail.getView().findViewById(R.id.class_staff_row).performClick();
        ScheduleStaffInfoFragment staff = waitShown(ScheduleStaffInfoFragment.class);
        assertEquals("Maya Lin", text(staff, R.id.class_instructor));
        assertEquals("Maya has taught vinyasa for ten years.", text(staff, R.id.staff_description).trim());
    }

    @Test
    public void aRecurringBookingBooksTheClassOnTheChosenWeekdaysUntilTheEnd() {
        settings().addProperty("allowMobileSignup", true);
        settings().addProperty("recurringReservations", true);
        openClasses("jane@example.com", "secret1");
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        // With recurring reservations on, the second button offers recurring booking.
        assertEquals("Book recurring classes", text(detail, R.id.book_multiple));

        tap(detail, R.id.book_multiple);
        ScheduleClassSignupFragment signup = waitShown(ScheduleClassSignupFragment.class);
        // The class's weekday is chosen; the schedule runs until day 14, so days 3 and 10 are booked.
        ViewGroup days = (ViewGroup) signup.getView().findViewById(R.id.signup_days);
        int checked = 0;
        for (int i = 0; i < days.getChildCount(); i++) {
            // Counts the checked weekday boxes; only the class's own weekday is expected to start
            // checked.
            checked += ((CheckBox) days.getChildAt(i)).isChecked() ? 1 : 0;
        }
        assertEquals(1, checked);
        tap(signup, R.id.signup_button);
        // Two bookings: days 3 and 10.
        assertEquals("You are booked for 2 classes of Morning Flow.", dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        // Closing the alert returns to the class detail, which now shows the class as booked.
        assertEquals("Cancel booking", text(waitShown(ScheduleClassDetail.class), R.id.class_button));
    }

    @Test
    public void liveEditReplacesBookingWithTheStudiosPage() {
        settings().addProperty("allowMobileSignup", true);
        settings().addProperty("enableLiveEdit", true);
        JsonObject liveEdit = Store.get().studios.get(0).info.getAsJsonObject("live_edit");
        liveEdit.addProperty("buttonName", "Book on our site");
        // A page template with two numbers and a string filled in by the app; the button label
        // comes from buttonName.
        liveEdit.addProperty("scheduleDirectURL", "http://localhost:8089/pages/spring.html?s=%d&c=%d&u=%s");
        openClasses("jane@example.com", "secret1");
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        assertEquals("Book on our site", text(detail, R.id.class_button));

        tap(detail, R.id.class_button);
        // Tapping opens the studio's page in the in-app browser instead of booking.
        Screens.waitFor(() -> shown() instanceof LiveEditBrowserFragment);
    }

    @Test
    public void theButtonsAndRowsFollowTheClassState() {
        settings().addProperty("allowMobileSignup", true);
        // Cancels schedule 0 on day 4, which is class 154 opened below.
        site().schedules.get(0).put("CanceledDays", "4");
        site().schedules.get(1).remove("CanceledDays"); // jane's Lunch Express (day 1 to 3) is never canceled
        openClasses("jane@example.com", "secret1");
        List<String> rows = rows();
        assertEquals("Morning Flow Canceled", rows.get(rows.indexOf(day(4)) + 1));
        assertTrue(rows.contains("Sunset Sold Out Waitlist"));
        assertTrue(rows.contains("Tiny Room Yin Full"));
        assertTrue(rows.contains("Lunch Express Booked"));

        ScheduleClassDetail detail = openClass(TINY_ROOM_YIN_IN_2_DAYS);
        // A full class with no waitlist hides the main button but keeps its space in the layout.
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.class_button).getVisibility());
        // Back to the list, which must be resumed before another row is tapped.
        main.popFragmentStack();
        waitShown(ScheduleClassesFragment.class);

        detail = openClass(154);
        assertTrue(text(detail, R.id.class_detail).startsWith("This class has been canceled."));
        // The canceled class's button stays visible but cannot be pressed.
        assertFalse(detail.getView().findViewById(R.id.class_button).isEnabled());
    }

    @Test
    public void aLateCancelIsConfirmedBeforeTheClassIsCanceled() {
        // 200 hours is more than eight days, so canceling any class in the loaded days counts as
        // late.
        site().settings.put("LateCancelHours", "200");
        site().schedules.get(1).remove("CanceledDays"); // jane's Lunch Express (day 1 to 3) is never canceled
        openClasses("jane@example.com", "secret1");
        int booked = -1;
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            ClassData c = (ClassData) tab.getListAdapter().getItem(i);
            // Keeps the id of the last RESERVED class; if none is found it stays -1 and openClass
            // fails listing the rows.
            booked = c.getClassState() == ClassData.ClassRowState.RESERVED ? c.getId() : booked;
        }
        ScheduleClassDetail detail = openClass(booked);
        tap(detail, R.id.class_button);
        // The first positive press confirms the cancel; the late-cancel warning then asks again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("It is too late to cancel Lunch Express without a charge. Cancel anyway?", dialogMessage());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Your booking for Lunch Express has been canceled.", dialogMessage());
    }

    @Test
    public void aBookingIsRefusedWithoutAPassForTheClass() {
        settings().addProperty("allowMobileSignup", true);
        settings().addProperty("enableBuyServicesTab", false); // the studio sells no services in the app
        // This client holds no pass or membership for the class.
        openClasses("john@example.com", "secret2");
        ScheduleClassDetail detail = openClass(MORNING_FLOW_IN_3_DAYS);
        tap(detail, R.id.class_button);
        assertEquals("You have no pass or membership that pays for this class.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Closing the refusal leaves the class unbooked.
        assertEquals("Book", text(detail, R.id.class_button));
    }
}
