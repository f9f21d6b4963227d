/*
 * Robolectric tests of the client's profile screens: account, upcoming classes, appointments,
 * attendance and purchases. setUp starts the local server, turns on profile editing for the first
 * seeded studio, opens gym1 and logs Jane in. Most tests change the Store data, push a list
 * fragment through open(), which waits until that fragment is shown with an adapter, and then read
 * the list through rows(). rows() builds every adapter row and walks its visible views depth first
 * to collect their text. The filter and adapter tests instead call filterList or build a
 * ProfileMyClassesAdapter directly, without showing a screen.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Rebuilt by setUp for each test; the helpers and the tests share it to push screens and find
     * views.
     */
    private MainNavigationActivity main;

    /** Jane at gym1, a studio that lets clients edit their profile. */
    @Before
    public void setUp() {
        Screens.startServer();
        // The flag goes into the studio's settings before the studio is opened, so anything the
        // opening reads already carries it.
        Store.get().studios.get(0).info.getAsJsonObject("settings").addProperty("allowEditProfile", true);
        main = Screens.openStudio("gym1");
        Screens.logIn(main, "jane@example.com", "secret1");
    }

    /** Shows the screen on the main screen's stack and waits for its list. */
    private <T extends ListFragment> T open(T fragment) {
        main.addFragmentToStack(fragment);
        // List data arrives asynchronously, so the wait needs both conditions; with a null
        // adapter, rows() would throw a NullPointerException.
        Screens.waitFor(() -> Screens.shown(main) == fragment && fragment.getListAdapter() != null);
        return fragment;
    }

    /** The texts of every row of the screen's list, in order, shown on screen or not. */
    private static List<String> rows(ListFragment fragment) {
        // The adapter is read directly rather than through the ListView's children, so rows that
        // are scrolled out of view are still counted.
        return rows(fragment.getListAdapter(), fragment.getListView());
    }

    private static List<String> rows(ListAdapter adapter, ViewGroup parent) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter inflate a fresh view for each
            // position, so a recycled row cannot carry over text from another row.
            collect(adapter.getView(i, null, parent), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // TextView is tested first, so buttons and other TextView subclasses that hold text count
        // as rows. Empty texts and hidden views are skipped, and a group that is not VISIBLE hides
        // its whole subtree.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Shifts today by the given number of days and keeps the current time of day, so day(-2) is
     * two days ago at this hour.
     */
    private static Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private static String month(int days) {
        // %tB gives the full month name and %<tY reuses the same Calendar for the year, both in
        // the default locale. A day in March 2026 gives "MARCH 2026", which matches the upper-case
        // month headers.
        return String.format("%tB %<tY", day(days)).toUpperCase();
    }

    @Test
    public void myAccountShowsTheClientTheBalanceAndThePricingOptionsByMonth() {
        // A pass given at the desk has no payment date.
        Map<String, String> gift = new HashMap<>(Store.get().sites.get("11001").services.get(1));
        // The pass is copied from the second seeded service so every other field stays valid. The
        // new ID and name keep it apart from the original.
        gift.put("ID", "703");
        gift.put("Name", "Gift Pass");
        gift.remove("Paid");
        Store.get().sites.get("11001").services.add(gift);

        List<String> rows = rows(open(new ProfileMyAccountFragment()));
        // containsAll ignores order and extra rows. The three month headers come from passes dated
        // 40, 20 and 10 days back.
        assertTrue(rows.containsAll(Arrays.asList("Jane Doe", "$25.00", "NONE", month(-40), month(-20), month(-10),
                "Private Session 2-Pack", "2 of 2 remaining", "Gift Pass")));

        main.findViewById(R.id.member_card_button).performClick();
        Screens.waitFor(() -> Screens.shown(main) instanceof ProfileUpdateCCFragment);
        // After the card screen is popped, the test waits for the account list again because
        // profile_edit is looked up on the screen that is shown.
        main.popFragmentStack();
        Screens.waitFor(() -> Screens.shown(main) instanceof ProfileMyAccountFragment
                && ((ListFragment) Screens.shown(main)).getListAdapter() != null);
        main.findViewById(R.id.profile_edit).performClick();
        Screens.waitFor(() -> Screens.shown(main) instanceof ProfileUpdateMyInfoFragment);
    }

    @Test
    public void withNoPricingOptionsMyAccountSaysSoAndATapListsEveryUnpaidVisit() {
        // Logs John in over the Jane session that setUp opened.
        Screens.logIn(main, "john@example.com", "secret2");
        ProfileMyAccountFragment account = open(new ProfileMyAccountFragment());
        assertTrue(rows(account).containsAll(Arrays.asList("-$15.00", "PRICING OPTIONS", "You have no pricing options.")));

        main.findViewById(R.id.unpaid_classes).performClick();
        // The tap opens a dialog; its texts are read only once the dialog is showing.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the start of the text is matched, so whatever follows the class name is left
        // unchecked.
        assertTrue(Screens.texts(main).stream().anyMatch(text -> text.startsWith("Morning Flow ")));
    }

    @Test
    public void pullingMyAccountDownShowsTheNewBalance() throws Exception {
        ProfileMyAccountFragment account = open(new ProfileMyAccountFragment());
        // The balance changes after the first load, so only the refresh can bring $40.00 onto the
        // screen.
        Store.get().findClient("11001", "jane@example.com").fields.put("AccountBalance", "40");

        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter
        // for it. Calling onRefresh directly runs the fragment's reload the way a pull gesture
        // would, without faking touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(account.refreshLayout)).onRefresh();
        // Polls because the reload is asynchronous; rows() rebuilds the views on each check.
        Screens.waitFor(() -> rows(account).contains("$40.00"));
    }

    @Test
    public void myClassesListsTheUpcomingClassesAndATapOpensTheClass() {
        ProfileMyClassesFragment classes = open(new ProfileMyClassesFragment());
        Visit lunch = (Visit) classes.getListAdapter().getItem(1);
        assertEquals("Lunch Express", lunch.getName());
        // Exactly two entries, and the one at position 1 is the Lunch Express visit.
        assertEquals(2, classes.getListAdapter().getCount());

        // performItemClick(view, position, id) with a null view still reaches the fragment's item
        // click handling for position 1.
        classes.getListView().performItemClick(null, 1, 1);
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleClassDetail);
        // The detail screen gets the class in its arguments under ARGS_CLASS. Matching ids shows
        // that the tapped visit's class was the one handed on.
        ClassData shown = (ClassData) Screens.shown(main).getArguments().getSerializable(ScheduleClassDetail.ARGS_CLASS);
        assertEquals(lunch.getClassID(), shown.getId());
    }

    @Test
    public void aCheckInVisitHandedToMyClassesOpensItsClass() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 7);
        tomorrow.set(Calendar.MINUTE, 0);
        Visit checkIn = new Visit();
        // Seconds and milliseconds keep their current values; only the day, hour and minute are
        // set.
        checkIn.setClassID(151); // Morning Flow tomorrow
        checkIn.setStartDateTime(tomorrow.getTime());
        Bundle args = new Bundle();
        // With this argument the fragment goes straight on to the class detail.
        args.putParcelable("GeofenceAlarmReceiver.EXTRA_VISIT_CHECK_IN", checkIn);
        ProfileMyClassesFragment classes = new ProfileMyClassesFragment();
        classes.setArguments(args);

        // open() is not used because the classes fragment does not stay shown, so its wait would
        // not end.
        main.addFragmentToStack(classes);
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleClassDetail);
        ClassData shown = (ClassData) Screens.shown(main).getArguments().getSerializable(ScheduleClassDetail.ARGS_CLASS);
        assertEquals("Morning Flow", shown.getClassDescription().getName());
    }

    @Test
    public void myAppointmentsListsTheUpcomingAppointmentsAndATapOpensIt() {
        ProfileMyAppointmentsFragment appointments = open(new ProfileMyAppointmentsFragment());
        // month(3) is the header for the appointment seeded three days ahead.
        assertTrue(rows(appointments).containsAll(Arrays.asList(month(3), "Private Yoga", "Downtown")));

        appointments.getListView().performItemClick(null, 1, 1);
        Screens.waitFor(() -> Screens.shown(main) instanceof ScheduleAppointmentDetailFragment);
        Visit shown = (Visit) Screens.shown(main).getArguments().getSerializable(ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM);
        // The Visit in the detail's arguments must equal the adapter's item at the tapped
        // position.
        assertEquals(appointments.getListAdapter().getItem(1), shown);
    }

    @Test
    public void myAttendanceListsThePastVisitsWithoutTheLateCancel() {
        List<String> rows = rows(open(new ProfileMyAttendanceFragment()));
        // An exact list, so a late-cancelled visit's row would make it fail. The day label is the
        // abbreviated weekday plus the two-digit day of the month, and the time comes as two
        // texts, "7:00" and "AM".
        assertEquals(Arrays.asList(month(-2), String.format("%ta %<td", day(-2)), "7:00", "AM", "Morning Flow", "Downtown"), rows);
    }

    @Test
    public void myPurchasesListsTheYearsSalesNewestFirst() {
        ListAdapter list = open(new ProfileMyPurchasesFragment()).getListAdapter();

        List<Long> sales = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Null items are skipped, so only SaleItem rows are collected.
            if (list.getItem(i) != null) {
                sales.add(((SaleItem) list.getItem(i)).getSaleId());
            }
        }
        // Sale ids must appear newest first.
        assertEquals(Arrays.asList(3003L, 3002L, 3001L), sales);
        // A fresh screen is opened for the row texts; its totals follow 1 × $120.00 minus the
        // $12.00 discount, which gives $108.00.
        assertTrue(rows(open(new ProfileMyPurchasesFragment())).containsAll(Arrays.asList("1 × $120.00", "Discount $12.00", "$108.00")));
    }

    /** A class (or appointment) visit of an hour that starts the given minutes from now. */
    private static Visit visit(long id, boolean appointment, int minutes) {
        Visit visit = new Visit();
        visit.setId(id);
        // Exactly one of the class id and the appointment id is set, and that choice decides what
        // kind of visit it is.
        visit.setClassID(appointment ? null : 1);
        visit.setAppointmentID(appointment ? 1 : null);
        // The long multiplier keeps the arithmetic in long. For example, minutes = -26 * 60 starts
        // the visit 26 hours ago, so it ended 25 hours ago.
        visit.setStartDateTime(new Date(System.currentTimeMillis() + minutes * 60000L));
        visit.setEndDateTime(new Date(visit.getStartDateTime().getTime() + 3600000L));
        return visit;
    }

    private static List<Visit> kept(Consumer<List<Visit>> filter, List<Visit> visits) {
        // Arrays.asList is fixed-size and is reused by three filters, so each filter gets its own
        // resizable copy that it may change.
        List<Visit> list = new ArrayList<>(visits);
        filter.accept(list);
        return list;
    }

    @Test
    public void upcomingMeansNotOverAttendedMeansStartedAndLateCancelsAreNotAttended() {
        // pastClass ended 25 hours ago, ongoingClass started 10 minutes ago and ends in 50, and
        // nextClass starts in an hour.
        Visit pastClass = visit(1, false, -26 * 60), ongoingClass = visit(2, false, -10), nextClass = visit(3, false, 60);
        Visit pastAppointment = visit(4, true, -120), nextAppointment = visit(5, true, 60);
        Visit lateCancelledAppointment = visit(6, true, 120), lateCancelledClass = visit(7, false, -48 * 60);
        lateCancelledAppointment.setLateCancelled(true);
        lateCancelledClass.setLateCancelled(true);
        List<Visit> all = Arrays.asList(pastClass, ongoingClass, nextClass, pastAppointment, nextAppointment,
                lateCancelledAppointment, lateCancelledClass);

        // Classes keep class visits that are not over and drop past or late-cancelled ones.
        // Appointments keep only nextAppointment, because the late-cancelled one is dropped even
        // though it lies in the future. Attendance keeps started visits that were not
        // late-cancelled, so lateCancelledClass from 48 hours ago is left out.
        assertEquals(Arrays.asList(ongoingClass, nextClass), kept(new ProfileMyClassesFragment()::filterList, all));
        assertEquals(Arrays.asList(nextAppointment), kept(new ProfileMyAppointmentsFragment()::filterList, all));
        assertEquals(Arrays.asList(pastClass, ongoingClass, pastAppointment),
                kept(new ProfileMyAttendanceFragment()::filterList, all));
    }

    @Test
    public void visitsAreListedUnderTheirMonthWhoseHeadersCannotBeTapped() {
        Calendar c = Calendar.getInstance();
        // Only the date, hour and minute are set; seconds and milliseconds stay as they were now.
        c.set(2026, Calendar.DECEMBER, 30, 9, 0);
        Visit dec30 = visit(1, false, 0), dec31 = visit(2, false, 0), jan2 = visit(3, false, 0), unscheduled = visit(4, false, 0);
        unscheduled.setStartDateTime(null);
        unscheduled.setName("D");
        dec30.setStartDateTime(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        dec31.setStartDateTime(c.getTime());
        // Adding two more days carries from 31 December into 2 January 2027, so the list crosses
        // both a month and a year.
        c.add(Calendar.DAY_OF_MONTH, 2);
        jan2.setStartDateTime(c.getTime());
        dec30.setName("A");
        dec31.setName("B");
        jan2.setName("C");

        ProfileMyClassesAdapter adapter = new ProfileMyClassesAdapter(main, Arrays.asList(dec30, dec31, jan2, unscheduled), false, true);

        List<Visit> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Disabled positions are the month headers and are recorded as null.
            items.add(adapter.isEnabled(i) ? adapter.getItem(i) : null);
        }
        // Expected: December header, dec30, dec31, January header, jan2, and then the undated
        // visit with no header of its own.
        assertEquals(Arrays.asList(null, dec30, dec31, null, jan2, unscheduled), items);
        View january = adapter.getView(3, null, new FrameLayout(main));
        // Position 3 is the January header; its label sits in android.R.id.text1.
        assertEquals("JANUARY 2027", ((TextView) january.findViewById(android.R.id.text1)).getText().toString());
        // A visit with no start time is listed under no month, with no date.
        View row = adapter.getView(5, null, new FrameLayout(main));
        assertEquals("", ((TextView) row.findViewById(R.id.class_day)).getText().toString());
    }
}
