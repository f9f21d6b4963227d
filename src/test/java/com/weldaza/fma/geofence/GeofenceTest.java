/*
 * Robolectric tests for the geofence flow: logging in registers fences, entering a studio sets
 * reminder alarms for booked classes, a fired alarm posts a quick check-in notification, and
 * leaving clears alarms and notifications. Each test writes schedules and bookings straight into
 * standin.Store and drives the app through the Screens helpers. The phone's side is played by
 * calling the service's onHandleIntent and by sending PendingIntents by hand. setUp resets the
 * server, the EngageGeoFence singleton and the fence list, so tests do not see each other's state.
 */
package com.weldaza.fma.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    /** A whole-hour zone where it is now past noon, so that the classes booked "today" fit in the day at any hour. */
    private static final TimeZone NOON = new SimpleTimeZone((12 - (int) (System.currentTimeMillis() / 3600000 % 24)) * 3600000, "Noon");

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Set first, so the dates written by bookToday and the app's reading of today share one
        // zone where every test booking stays within the same day. Example: at 15:40 UTC the
        // offset is (12 - 15) hours = -3 h, making local time 12:40.
        TimeZone.setDefault(NOON);
        Screens.startServer();
        app = Application.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the private static singleton by reflection, since Robolectric gives each test a
        // new application but keeps static fields.
        Field instance = EngageGeoFence.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationServices.GeofencingApi.removeGeofences(null, null);
    }

    /** Books jane@example.com (site 11001) into a class of today starting some minutes from now. */
    private void bookToday(String name, int minutesFromNow, boolean signedIn) {
        // minutesFromNow may be negative for a class that has already begun; the HH:mm format
        // drops the seconds.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, minutesFromNow);
        Map<String, String> schedule = new HashMap<>();
        // Each call adds one schedule, so IDs keep growing: with n schedules already there, the
        // first call gets 90 + n and the next 91 + n.
        schedule.put("ID", String.valueOf(90 + standin.Store.get().sites.get("11001").schedules.size()));
        schedule.put("Name", name);
        schedule.put("Program", "21");
        schedule.put("Staff", "501");
        schedule.put("Location", "1");
        schedule.put("Days", "1234567");
        schedule.put("Time", new SimpleDateFormat("HH:mm", Locale.US).format(start.getTime()));
        schedule.put("Capacity", "20");
        standin.Store.get().sites.get("11001").schedules.add(schedule);
        Map<String, String> booking = new HashMap<>();
        booking.put("Client", "100001");
        booking.put("Schedule", schedule.get("ID"));
        // SignedIn decides whether this class still earns a reminder, as the two-hour test checks.
        booking.put("SignedIn", String.valueOf(signedIn));
        standin.Store.get().sites.get("11001").bookings.add(booking);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The phone reports a transition of the studio's fence to the service. */
    private void transition(int transition) {
        Intent intent = new Intent(app, EngageGeoFenceService.class).putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        // Calls onHandleIntent directly on the test thread, with no event from the location
        // system.
        Robolectric.buildService(EngageGeoFenceService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The alarm set goes off: its broadcast raises the reminder. */
    private void ringAlarm() throws Exception {
        // Sends the first alarm's PendingIntent by hand instead of moving the clock to its trigger
        // time, then waits for the single notification it leads to.
        alarms().get(0).operation.send();
        Screens.waitFor(() -> notifications().size() == 1);
    }

    /** Logged in at gym1, the client enters the studio and gets the alarms of today's classes. */
    private void enterStudio() {
        // Logs in before the enter transition so there is a client whose bookings the service can
        // read.
        Screens.logIn(Screens.openStudio("gym1"), "jane@example.com", "secret1");
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
    }

    @Test
    public void loggingInRegistersAFencePerStudioLocation() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        assertTrue(Screens.tapMenu(main, main.getString(R.string.menu_login)));
        // Keeps the log-in activity's intent so its result can be fed back to the main screen
        // below.
        Intent login = shadowOf(main).getNextStartedActivity();
        Screens.logIn(main, "jane@example.com", "secret1");

        // The main screen's broadcast reaches the registration receiver of the manifest.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);

        // Two fences are expected, one per location; only the first one's request id is checked,
        // so their order matters.
        Screens.waitFor(() -> LocationServices.GeofencingApi.getGeofences().size() == 2);
        List<Geofence> fences = LocationServices.GeofencingApi.getGeofences();
        assertEquals("1-11001", fences.get(0).getRequestId());
    }

    @Test
    public void enteringTheStudioSetsAnAlarmBeforeAClassAboutToStart() {
        bookToday("Soon Flow", 30, false);

        enterStudio();

        Screens.waitFor(() -> alarms().size() == 1);
        // A class 30 minutes away gets its alarm 20 minutes from now, 10 minutes before the start;
        // both times are compared in whole minutes with a tolerance of one, which covers the
        // seconds HH:mm dropped and the time the test takes.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, 20);
        assertEquals(expected.getTimeInMillis() / 60000, alarms().get(0).triggerAtTime / 60000, 1);
    }

    @Test
    public void theAlarmShowsAQuickCheckInWhoseActionSignsTheVisitIn() throws Exception {
        bookToday("Soon Flow", 30, false);
        enterStudio();
        // The alarm must exist before ringAlarm can send it.
        Screens.waitFor(() -> alarms().size() == 1);

        ringAlarm();
        Notification notification = notifications().get(0);
        // Only the start of the text is checked, since the time after "starts at" depends on when
        // the test runs.
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Soon Flow starts at"));
        assertEquals(app.getString(R.string.geofence_notification_quick_checkin), notification.actions[0].title.toString());
        // Removed only once the server answers that the visit is signed in.
        notification.actions[0].actionIntent.send();
        Screens.waitFor(() -> notifications().isEmpty());
    }

    @Test
    public void tappingTheNotificationOpensTheAppWithTheVisit() throws Exception {
        bookToday("Soon Flow", 30, false);
        enterStudio();
        Screens.waitFor(() -> alarms().size() == 1);
        ringAlarm();
        // A content PendingIntent can hold several activity intents; the last is the one shown on
        // top, so it is the one launched.
        Intent[] tap = shadowOf(notifications().get(0).contentIntent).getSavedIntents();

        // Starts the splash with the tapped intent, as opening the notification would.
        Robolectric.buildActivity(SplashActivity.class, tap[tap.length - 1]).setup();

        Intent[] main = new Intent[1];
        // The splash is expected to forward the visit to the main screen in the next started
        // intent.
        Screens.waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
        Visit visit = main[0].getParcelableExtra(NotificationFactory.EXTRA_VISIT_CHECK_IN);
        assertEquals(MainNavigationActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals("Soon Flow", visit.getName());
    }

    @Test
    public void onlyClassesNotSignedInAndStartingWithinTwoHoursGetAnAlarm() {
        // One class per rule: already started, signed in, past two hours at 150 minutes, and
        // inside them at 90 minutes; only the last should get an alarm.
        bookToday("Started Flow", -10, false);
        bookToday("Signed In Flow", 30, true);
        bookToday("Later Flow", 150, false);
        bookToday("Soon Flow", 90, false);

        enterStudio();

        Screens.waitFor(() -> !alarms().isEmpty());
        // The alarm's saved intent carries the Visit under this key, naming the class the alarm is
        // for.
        Visit visit = shadowOf(alarms().get(0).operation).getSavedIntent().getParcelableExtra("GeofenceAlarmReceiver.SAVED_ALARMS");
        assertEquals(1, alarms().size());
        assertEquals("Soon Flow", visit.getName());
    }

    @Test
    public void leavingTheStudioClearsItsAlarmsAndNotifications() throws Exception {
        bookToday("Soon Flow", 30, false);
        enterStudio();
        Screens.waitFor(() -> alarms().size() == 1);
        ringAlarm();

        // No wait follows, so the exit is expected to cancel the alarm and the posted notification
        // within onHandleIntent itself.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);

        assertEquals(0, alarms().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void aRefusedCheckInOffersARetry() {
        Screens.logIn(Screens.openStudio("gym1"), "jane@example.com", "secret1");
        // Built by hand instead of from a booking; the test expects the check-in it triggers to be
        // refused.
        Visit unknown = new Visit();
        unknown.setId(1L);
        unknown.setName("Soon Flow");
        unknown.setStartDateTime(Calendar.getInstance().getTime());

        // setPackage addresses the broadcast to this app only; the cast picks the Parcelable
        // overload of putExtra.
        app.sendBroadcast(new Intent(QuickCheckinReceiver.ACTION_QUICK_CHECKIN).setPackage(app.getPackageName())
                .putExtra(QuickCheckinReceiver.EXTRA_VISIT, (android.os.Parcelable) unknown));

        // The refusal posts one notification whose first action is the retry label, not the quick
        // check-in one.
        Screens.waitFor(() -> notifications().size() == 1);
        assertEquals(app.getString(R.string.geofence_notification_quick_checkin_retry),
                notifications().get(0).actions[0].title.toString());
    }
}
