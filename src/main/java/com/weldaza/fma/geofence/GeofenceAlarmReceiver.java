/*
 * Schedules one RTC alarm per visit a few minutes before it starts and shows a check-in
 * notification when the alarm fires. Each alarm's request code, the visit hashCode plus 11, is
 * kept in a serialized list in default SharedPreferences so that unregisterAlarms can cancel every
 * alarm later. registerAlarm reads that list, appends the ID and writes it back, and
 * unregisterAlarms cancels each stored ID and then overwrites the list with null.
 */
package com.weldaza.fma.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

public class GeofenceAlarmReceiver extends BroadcastReceiver {
    /**
     * Action string shared by the alarm intent, the cancel intent and the onReceive check, so all
     * three match.
     */
    public static final String ACTION_GEOFENCE_ALARM = Application.PACKAGE_NAME + ".GEOFENCE_ALARM";

    /**
     * Minutes before a visit at which the alarm fires when gym settings give no value.
     */
    public static final int DEFAULT_TIME_ALLOWANCE = 10;

    public static final int ALARM_END_ID = 10;
    /**
     * Offset added to the visit hashCode to form the alarm request code.
     */
    public static final int ALARM_START_ID = 11;

    // Intent extra and SharedPrefs keys
    private static final String EXTRA_VISIT_ALARM = "GeofenceAlarmReceiver.SAVED_ALARMS";
    /**
     * SharedPreferences key for the serialized list of scheduled alarm IDs.
     */
    private static final String SAVED_ALARM_IDS = "GeofenceAlarmReceiver.SAVED_ALARM_IDS";
    private static final String TAG = GeofenceAlarmReceiver.class.getSimpleName();


    public static void registerAlarm(Context context, Visit visit) {

        int geofenceTimeAllowance = DEFAULT_TIME_ALLOWANCE;
        CredentialsManager credMgr = CredentialsManager.getInstance(context);
        if (credMgr.getGymInfo() != null && credMgr.getGymInfo().getSettings() != null) {
            Integer time = credMgr.getGymInfo().getSettings().getSelfCheckinAlarmMin();
            if (time != null) {
                geofenceTimeAllowance = time;
            }
        }
        Calendar calendar = Calendar.getInstance();
        Calendar visitCalendar = Calendar.getInstance();
        visitCalendar.setTime(visit.getStartDateTime());
        // only visits that haven't started yet and have a fixed time get an alarm
        if (calendar.after(visitCalendar) || visit.isVisitTimeTBD()) {
            // A TBD visit has no usable start time, so no alarm is set for it.
            return;
        }
        // fire the alarm geofenceTimeAllowance minutes before the visit,
        // or earlier than that if the visit starts sooner
        long millisUntilVisit = visitCalendar.getTimeInMillis() - calendar.getTimeInMillis();
        // Example: an allowance of 10 with the visit 7.5 min away (450,000 < 600,000 ms) gives 7
        // whole minutes, and a visit 30 min away keeps 10.
        int minutesBefore = geofenceTimeAllowance;
        if (millisUntilVisit < 60000 * minutesBefore) {
            minutesBefore = (int) (millisUntilVisit / 60000L);
        }
        Timber.d("Geofence Alarm setting alarm before %1$d minutes", minutesBefore);
        visitCalendar.add(Calendar.MINUTE, -minutesBefore);
        // Dropping seconds moves the alarm to the start of the minute; a visit at 10:00:30 with 7
        // minutes fires at 09:53:00.
        visitCalendar.set(Calendar.SECOND, 0);
        visitCalendar.set(Calendar.MILLISECOND, 0);

        Intent geofenceAlarmIntent = new Intent(ACTION_GEOFENCE_ALARM);

        // Visit must be Parcelable for this cast; onReceive reads it back under the same key.
        geofenceAlarmIntent.putExtra(EXTRA_VISIT_ALARM, (Parcelable) visit);

        // Using the hashCode as the identifier
        int alarmID = visit.hashCode() + ALARM_START_ID;
        // FLAG_UPDATE_CURRENT: If the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
        PendingIntent localPendingIntent = PendingIntent.getBroadcast(context,
                alarmID, geofenceAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same visit hash gives the same request code, so FLAG_UPDATE_CURRENT reuses the
        // PendingIntent and set() replaces the earlier alarm, yet the ID is appended to the list
        // again; the int addition wraps on overflow.
        ArrayList<Integer> alarmIDs = loadAlarmIDs(context);
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake the device; the alarm is delivered once the device is awake.
        alarmManager.set(AlarmManager.RTC,
                visitCalendar.getTimeInMillis(), localPendingIntent);

        alarmIDs.add(alarmID);

        saveAlarmIDs(context, alarmIDs);

        Timber.d("Geofence Alarm (%1$d) registered for %2$s", alarmID, visitCalendar);
    }

    /**
     * Unregister all alarms currently saved in shared prefs
     * @param context The application context
     */
    public static void unregisterAlarms(Context context) {
        ArrayList<Integer> alarmIDs = loadAlarmIDs(context);
        for (Integer alarmID : alarmIDs) {
            unregisterAlarm(context, alarmID);
        }
        // Passing null overwrites the stored list; loadAlarmIDs turns a null or unreadable value
        // into an empty list.
        saveAlarmIDs(context, null);
        // cancel all notifications for this receiver too
        NotificationFactory.cancelAllNotification(context);
    }

    /**
     * Unregister an alarm corresponding to the specified alarmID
     * @param context The application context
     * @param alarmID The scheduled alarm to cancel
     */
    private static void unregisterAlarm(Context context, Integer alarmID) {
        // No extra is needed to match: PendingIntent equality uses the action and request code,
        // not extras, so this finds the alarm registerAlarm created.
        Intent geofenceAlarmIntent = new Intent(ACTION_GEOFENCE_ALARM);
        PendingIntent localPendingIntent = PendingIntent.getBroadcast(context,
                alarmID, geofenceAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(localPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Alarm received with Intent=%s", intent);

        if (intent.getAction().equals(ACTION_GEOFENCE_ALARM)) {
            // The visit comes from the extra set in registerAlarm and drives a NEW_CHECKIN
            // notification.
            Visit visit = intent.getExtras().getParcelable(EXTRA_VISIT_ALARM);
            NotificationFactory.updateNotification(context, visit, NotificationFactory
                    .NotificationType.NEW_CHECKIN);
        }
    }

    /**
     * Always returns a list, empty when nothing is stored or deserializing fails.
     */
    private static ArrayList<Integer> loadAlarmIDs(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String alarmListString = preference.getString(SAVED_ALARM_IDS, null);

        ArrayList<Integer> alarmIDs = null;

        if (alarmListString != null) {
            try {
                alarmIDs = (ArrayList<Integer>) ObjectSerializer.deserialize(alarmListString);
            } catch (Exception e) {
                Timber.e(e, "Error while trying to load alarmListString data from preferences");
            }
        }

        if (alarmIDs == null) {
            alarmIDs = new ArrayList<Integer>();
        }
        return alarmIDs;
    }

    /**
     * A failed serialize leaves alarmListString null, which clears the stored list.
     */
    private static void saveAlarmIDs(Context context, ArrayList<Integer> alarmIDs) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preference.edit();

        String alarmListString = null;
        try {
            alarmListString = ObjectSerializer.serialize(alarmIDs);
        } catch (Exception e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }

        editor.putString(SAVED_ALARM_IDS, alarmListString);
        // apply() writes asynchronously; later reads through the same SharedPreferences still see
        // the new value.
        editor.apply();
    }
}
