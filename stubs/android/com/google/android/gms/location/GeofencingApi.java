// Stand-in for Google Play services' geofencing: a fence added is recorded here, with the intent
// that a transition is to be sent to. No location is watched; a run sends the transition itself
// (see GeofencingEvent).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final Map<String, Geofence> fences = new LinkedHashMap<>();
    private PendingIntent intent;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence fence : geofences) {
            fences.put(fence.getRequestId(), fence);
        }
        intent = pendingIntent;
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        fences.clear();
        intent = null;
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(fences.values());
    }

    public synchronized PendingIntent getPendingIntent() {
        return intent;
    }
}
