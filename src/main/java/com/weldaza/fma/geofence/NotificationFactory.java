/*
 * Shows or cancels one check-in notification per visit, with an ID taken from the visit hashCode
 * plus 12. That same ID is the notification ID and the request code of both PendingIntents, so a
 * second update for the same visit replaces its notification and refreshes the visit extras.
 * NEW_CHECKIN and CHECKIN_FAILED show a notification with a quick check-in or retry action that
 * broadcasts to QuickCheckinReceiver, and CHECKIN_SUCCEED cancels it. Tapping the notification
 * opens SplashActivity with the visit extra.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.views.SplashActivity;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class NotificationFactory {
    private static final String TAG = NotificationFactory.class.getSimpleName();
    /**
     * Extra key under which SplashActivity receives the visit to check in.
     */
    public static final String EXTRA_VISIT_CHECK_IN = "GeofenceAlarmReceiver.EXTRA_VISIT_CHECK_IN";

    public static final int NOTIFICATION_INTENT_ID = 12;

    public enum NotificationType {
        NEW_CHECKIN, CHECKIN_SUCCEED, CHECKIN_FAILED
    }

    /**
     * CHECKIN_SUCCEED is the only value that reaches default, so a successful check-in removes the
     * visit's notification.
     */
    public static void updateNotification(Context context, Visit visit, NotificationType type) {
        switch (type) {
            case NEW_CHECKIN:
            case CHECKIN_FAILED:
                NotificationFactory.showNotification(context, visit, type);
                break;
            default:
                NotificationFactory.cancelNotification(context, visit);
        }
    }

    public static void showNotification(Context context, Visit visit, NotificationType type) {
        // Every failure inside is caught and logged, so a bad visit or missing resource does not
        // reach the alarm receiver.
        try {
            DateFormat supportedTimeFormatter = DateFormatHelper.getSupportedTimeFormatter();
            // Html.fromHtml turns any markup or entities in the visit name into plain text.
            String className = Html.fromHtml(visit.getName()).toString();
            String visitStartTime = supportedTimeFormatter.format(visit.getStartDateTime());
            String text = context.getString(R.string.geofence_notification_detail_class
                    , className, visitStartTime);

            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            String prefNotificationSound = context.getString(R.string.preference_key_notification_sound);
            // Used as the sound Uri when the user has not set a ringtone preference: the system's
            // notification sound, as in the settings screen.
            String strRingtonePreference = preference.getString(prefNotificationSound,
                    "content://settings/system/notification_sound");
            // A stored preference string is parsed as the sound Uri as it stands.
            Uri sound = Uri.parse(strRingtonePreference);

            Intent quickCheckinIntent = new Intent(QuickCheckinReceiver.ACTION_QUICK_CHECKIN);
            quickCheckinIntent.putExtra(QuickCheckinReceiver.EXTRA_VISIT, (Parcelable) visit);

            // Same request code as the notification ID, with FLAG_UPDATE_CURRENT, so the action
            // always carries the latest visit.
            PendingIntent quickCheckinPendingIntent = PendingIntent.getBroadcast(context,
                    getNotificationID(visit), quickCheckinIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Stays null only for CHECKIN_SUCCEED, in which case no action button is added.
            String actionString = null;
            if (type == NotificationType.CHECKIN_FAILED) {
                actionString = context.getString(R.string.geofence_notification_quick_checkin_retry);
            } else if (type == NotificationType.NEW_CHECKIN) {
                actionString = context.getString(R.string.geofence_notification_quick_checkin);
            }

            // declare an intent for a launch notice
            Intent resultIntent = new Intent(context, SplashActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // reuses an existing SplashActivity.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra(EXTRA_VISIT_CHECK_IN, (Parcelable) visit);
            // This ensures that navigating backward from the Activity leads out of
            // the current app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(SplashActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // As for the quick check-in, FLAG_UPDATE_CURRENT refreshes the visit extra.
            PendingIntent pIntent = stackBuilder.getPendingIntent(
                    getNotificationID(visit),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // get a notification title from the app resources
            String notificationTitle = context.getString(R.string.app_name);

            // Auto-cancel dismisses the notification when its body is tapped.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(notificationTitle)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);
            if (actionString != null) {
                builder.addAction(0, actionString,
                        quickCheckinPendingIntent);
            }

            // Logs the notification type, such as NEW_CHECKIN, to analytics before posting.
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("ActionType", type.name());
            AnalyticsManager.getInstance().trackEvent("GeofenceNotificationReceived", parameters);

            // notify with an ID already shown replaces that notification instead of adding
            // another.
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and submits it to the system
            mNotificationManager.notify(getNotificationID(visit), builder.build());
        } catch (Exception e) {
            Timber.e("Geofence Alarm Notification failed: " + e);
        }
    }

    public static void cancelNotification(Context context, Visit visit) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only if this visit's hashCode matches the one used when the notification was
        // shown.
        mNotificationManager.cancel(getNotificationID(visit));
    }

    private static int getNotificationID(Visit visit) {
        // A hashCode of 1000 gives 1012, while GeofenceAlarmReceiver uses 1011 for the same
        // visit's alarm.
        return visit.hashCode() + NOTIFICATION_INTENT_ID;
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only geofence ones.
        mNotificationManager.cancelAll();
    }
}
