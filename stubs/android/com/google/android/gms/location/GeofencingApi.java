// Stand-in for Google Play services' geofencing: a fence added is recorded here. No location is
// watched; a run sends the transition itself (see GeofencingEvent).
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

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence fence : geofences) {
            fences.put(fence.getRequestId(), fence);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /**
     * Clears every fence; Play services removes only the fences added with this PendingIntent.
     */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        fences.clear();
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(fences.values());
    }
}
