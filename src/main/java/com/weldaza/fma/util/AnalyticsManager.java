/*
 * Singleton that starts the New Relic, Flurry, Google Analytics and Amplitude SDKs once, when the
 * class is first initialized. It then sends each tracked event to Flurry, Google Analytics and
 * Amplitude. trackEvent builds one parameter map from default app, site and client values,
 * overlays the caller's entries, and passes that same map to every service. The Google Analytics
 * path reads only the Action, Label and UserID keys from it. The public tracking and setup methods
 * are synchronized on the single instance.
 */
package com.weldaza.fma.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Contact;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrelor.dexus.util.util.SafeGson;
import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AnalyticsManager {

    public enum TrackerName {
        GLOBAL_TRACKER, // Global tracker for site-wide usage
    }

    public static final String ANALYTICS_ACTION_TRACKER_NAME = "Action";
    public static final String ANALYTICS_LABEL_TRACKER_NAME  = "Label";
    public static final String ANALYTICS_USER_ID_TRACKER_NAME  = "UserID";

    /**
     * Created eagerly during class initialization, so Application.getInstance() must already
     * return a usable application the first time this class is touched; the constructor also
     * starts every SDK.
     */
    private static final AnalyticsManager instance = new AnalyticsManager(Application.getInstance());

    /**
     * Caches one Tracker per tracker name so getTracker builds each at most once.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private Application application;

    private AnalyticsManager(Application application) {
        this.application = application;

        startTrackers();
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public synchronized void setUserID(String userID) {
        Amplitude.getInstance().setUserId(userID);
        NewRelic.setUserId(userID);
    }

    /**
     * This method will start all the trackers in the AnalyticsManager.
     */
    private void startTrackers() {
        // If Flurry's session callback fires before the Google Analytics step, getGlobalTracker
        // still creates the tracker lazily through getTracker.
        Timber.d("Starting Trackers");
        startNewRelicTracker();
        startFlurryTracker();
        getTracker(TrackerName.GLOBAL_TRACKER);
        startAmplitudeTracker();
    }

    /**
     * Starts a Google Analytics Tracker based on given tracker name parameter.
     * Different GA properties have different trackers.
     *
     * @return Returns the tracker for the given ID.
     */
    private Tracker getTracker(TrackerName trackerId) {
        Timber.d("Starting Google Analytics Tracker (%1$s)", trackerId.name());

        // On the first request for a name, a tracker is built from the XML config and cached;
        // later calls return the cached instance.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            Tracker t;
            switch (trackerId) {
                case GLOBAL_TRACKER:
                    t = analytics.newTracker(R.xml.global_tracker);
                    break;
                // Both branches use the same global_tracker configuration.
                default:
                    t = analytics.newTracker(R.xml.global_tracker);
                    break;
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Returns the global tracker for the app, starting it if needed
     */
    public synchronized Tracker getGlobalTracker() {
        return getTracker(TrackerName.GLOBAL_TRACKER);
    }

    /**
     * Sends tracking data to a tracker for the app.
     */
    private void sendGAEvent(String category, String action, String label, long userId) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);

        // A null label is left off the hit, and the value is set only for a nonzero userId, so a
        // missing or unparsable UserID sends no value.
        if (label != null)
            builder.setLabel(label);
        if (userId != 0)
            builder.setValue(userId);

        getGlobalTracker().send(builder.build());
    }

    /**
     * Starts new relic tracker for the app
     */
    private void startNewRelicTracker() {
        String newRelickAppToken = application.getString(R.string.newrelic_application_token);
        // The application token comes from a string resource and is registered before starting the
        // agent.
        NewRelic.withApplicationToken(newRelickAppToken)
                .withApplicationVersion("v3.1.1")
                .start(application);
    }

    /**
     * Starts amplitude tracker for the app
     */
    private void startAmplitudeTracker() {
        String apiKey = application.getString(R.string.amplitude_key);
        Timber.d("Starting Amplitude Tracker");

        String userId = null;
        String http_user_id = CredentialsManager.getInstance().getClientId();
        // A client id such as "123" becomes user id "soap_123"; a null or empty id leaves userId
        // null, so Amplitude is initialized without a user.
        if (!TextUtils.isEmpty(http_user_id)) {
            userId = "soap_" + http_user_id;
        }

        Amplitude.getInstance()
                .initialize(application, apiKey, userId)
                .enableForegroundTracking(application);
        // Enables automatic session start and end events in Amplitude.
        Amplitude.getInstance().trackSessionEvents(true);
    }

    /**
     * Starts flurry tracker for the app
     */
    private void startFlurryTracker() {
        FlurryAgent.setVersionName(Application.APP_VERSION);
        String apiKey = ApplicationConstants.FLURRY_API_KEY;
        Timber.d("Starting Flurry Tracker");

        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(false)
                .withLogEnabled(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        trackEvent("ApplicationLaunched");
                    }
                })
                .build(application, apiKey);
    }

    /**
     * @return Default flurry parameters
     */
    public synchronized Map<String, String> getFlurryParameters() {
        CredentialsManager credentialsManager = application.getCredentialsManager();
        Contact contact = application.getGymContact();
        Map<String, String> params = new HashMap<>();

        params.put("Package", Application.PACKAGE_NAME);
        params.put("AppName", application.getString(R.string.app_name));

        // SiteID and LocationID are included only when a gym contact is available.
        if (contact != null) {
            params.put("SiteID", contact.getSiteid());
            params.put("LocationID", contact.getLocationid());
        }

        String clientId = null;
        if (credentialsManager.getClient() != null) {
            clientId = credentialsManager.getClient().getId();
        }

        // A known client id is also registered as Flurry's user id; otherwise ClientID is reported
        // as "Anonymous" and Flurry's user id is left unchanged.
        if (clientId != null) {
            params.put("ClientID", clientId);
            FlurryAgent.setUserId(clientId);
        } else {
            params.put("ClientID", "Anonymous");
        }

        return params;
    }

    /**
     * Tracks event for all services
     */
    public synchronized void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    /**
     * Tracks event for all services, with given parameters
     */
    public synchronized void trackEvent(String eventName, @Nullable Map<String, String> params) {
        // Caller entries are copied after the defaults, so a caller-supplied key such as ClientID
        // overrides the default value.
        Map<String, String> parameters = getFlurryParameters(); // Start with client login parameters as default
        if (params != null) {
            parameters.putAll(params);
        }

        Timber.d("TrackEvent (%1$s): %2$s", eventName, SafeGson.toJson(parameters));
        // The same merged map goes to all three services, so it always holds at least Package,
        // AppName and ClientID when it reaches them.
        trackFlurry(eventName, parameters);
        trackGoogleAnalytics(eventName, parameters);
        trackAmplitude(eventName, parameters);
    }

    /**
     * Tracks event for flurry
     */
    private void trackFlurry(String eventName, @NonNull Map<String, String> parameters) {
        FlurryAgent.logEvent(eventName, parameters);
    }

    /**
     * Tracks event for Google Analytics. Use the keys Action, Label and UserID to set the different parameters
     */
    private void trackGoogleAnalytics(String eventName, Map<String, String> parameters) {
        long userId = 0;
        // UserID is parsed as a long, so "42" becomes value 42; a non-numeric string is caught and
        // leaves 0, which sendGAEvent treats as no value.
        if (parameters.containsKey(ANALYTICS_USER_ID_TRACKER_NAME)) {
            try {
                userId = Long.valueOf(parameters.get(ANALYTICS_USER_ID_TRACKER_NAME));
            } catch (NumberFormatException e) {
            }
        }
        // The event name becomes the Google Analytics category; Action and Label are null when
        // those keys are absent.
        sendGAEvent(eventName, parameters.get(ANALYTICS_ACTION_TRACKER_NAME), parameters.get(ANALYTICS_LABEL_TRACKER_NAME), userId);
    }

    /**
     * Tracks event for amplitude
     */
    private void trackAmplitude(String eventName, Map<String, ?> params) {
        // Properties are attached only for a non-empty map; from trackEvent the map always has
        // default entries, so this branch is taken.
        if (params != null && !params.isEmpty()) {
            JSONObject props = toJsonObject(params);
            Amplitude.getInstance().logEvent(eventName, props);
        } else {
            Amplitude.getInstance().logEvent(eventName);
        }
    }

    private static JSONObject toJsonObject(Map<String, ?> metadata) {
        JSONObject obj = new JSONObject();
        try {
            // Each map entry is copied by key; if put throws a JSONException, copying stops and
            // the entries added so far are returned.
            for (String key : metadata.keySet()) {
                obj.put(key, metadata.get(key));
            }
        } catch (JSONException e) {
        }
        return obj;
    }
}
