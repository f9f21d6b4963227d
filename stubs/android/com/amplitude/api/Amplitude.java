// Stand-in for Amplitude analytics: events are dropped.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

public final class Amplitude {
    private static final Amplitude INSTANCE = new Amplitude();

    public static Amplitude getInstance() {
        return INSTANCE;
    }

    public Amplitude initialize(Context context, String apiKey, String userId) {
        return this;
    }

    public Amplitude enableForegroundTracking(Application application) {
        return this;
    }

    public Amplitude trackSessionEvents(boolean track) {
        return this;
    }

    /**
     * The id is not kept here, unlike Amplitude, whose later events carry it.
     */
    public Amplitude setUserId(String userId) {
        return this;
    }

    public void logEvent(String eventType) {
    }

    public void logEvent(String eventType, JSONObject properties) {
    }
}
