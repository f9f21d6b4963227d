package com.weldaza.fma.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.server.api.json.RegisterDeviceRequest;

import java.io.IOException;

import timber.log.Timber;

/**
 * Registers the device for the studio's messages and keeps its registration id.
 */
public class GCMHelper {

    private static final String PREFS_REGISTRATION_ID_KEY = "gcm_registration_id";

    /**
     * Id of the notification that shows incoming messages.
     */
    public static final int MESSAGES_NOTIFICATION_ID = 1;

    /**
     * Gets a registration id (a new one when forced or none is kept) off the main thread, keeps
     * it, and registers it with the studio app service for the chosen studio and client.
     */
    public static void registerDevice(Activity activity, final String clientId, final boolean force) {
        // The worker thread keeps only the application context, not the activity.
        final Context context = activity.getApplicationContext();
        // register() blocks on network I/O, so the whole step runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String registrationId = getRegistrationId(context);
                if (force || registrationId.isEmpty()) {
                    try {
                        registrationId = GoogleCloudMessaging.getInstance(context).register(ApplicationConstants.GCM_PROJECT_ID);
                    } catch (IOException e) {
                        Timber.e(e, "Device registration failed");
                        // On failure nothing is kept and the studio app service isn't called; an
                        // earlier kept id stays in place.
                        return;
                    }
                    // Kept before the studio check, so a later call without force reuses this id.
                    getPreferences(context).edit().putString(PREFS_REGISTRATION_ID_KEY, registrationId).apply();
                }
                String gymId = CredentialsManager.getInstance().getGymId();
                // With no chosen studio there is nothing to register with; the id stays kept for a
                // later call.
                if (gymId != null) {
                    new RegisterDeviceRequest(gymId, clientId, registrationId, null, null).execute();
                }
            }
        }).start();
    }

    /**
     * @return the kept registration id, or "" when the device isn't registered
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PREFS_REGISTRATION_ID_KEY, "");
    }

    public static void dismissNotifications(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the messages notification; any others stay.
        manager.cancel(MESSAGES_NOTIFICATION_ID);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Application.APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
