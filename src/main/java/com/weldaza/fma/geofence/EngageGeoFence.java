/*
 * Keeps one shared Google Play services client that registers circular enter/exit geofences for
 * locations, each delivered to EngageGeoFenceService through a single cached PendingIntent.
 * subscribeLocations rebuilds mGeofenceList and connects the client, and onConnected later hands
 * that list to the geofencing API if fine-location permission is granted. removeGeofence removes
 * every geofence tied to the PendingIntent and disconnects, so a later subscribeLocations connects
 * afresh and triggers onConnected again. Callers are expected to remove before subscribing, as
 * removeGeofenceAndWait followed by subscribeLocations does.
 */
package com.weldaza.fma.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Location;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class EngageGeoFence implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Request code for the service PendingIntent; add and remove both use the cached intent built
     * with it, so they refer to the same registration.
     */
    private static final int REQUEST_CODE_GEO_FENCE_SERVICE = 170;
    public static final int PERMISSIONS_REQUEST_GEOFENCE = 171;
    /**
     * Default circle radius in meters, used when the gym settings give no self-check-in radius.
     */
    private static final float STUDIO_PROXIMITY_RADIUS_METERS = 50;

    private static EngageGeoFence instance;

    private GoogleApiClient mGoogleApiClient;
    private List<Geofence> mGeofenceList;
    private PendingIntent pendingIntent;

    private EngageGeoFence() {
        // Registering this object for both callbacks sends connection results to onConnected and
        // onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(Application.getInstance())
                .addApiIfAvailable(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public static EngageGeoFence getInstance() {
        if(instance == null) {
            instance = new EngageGeoFence();
        }
        return instance;
    }

    /**
     * If the client is already connected, no connect() runs and onConnected is not called by this
     * method, so the new list is only registered after a prior removeGeofence has disconnected.
     */
    public void subscribeLocations(List<Location> locations) {
        if(isGooglePlayServicesAvailable()) {
            mGeofenceList = new ArrayList<>();
            setupGeoFences(locations);
            // An empty list, such as when no location has coordinates, skips connecting, so no
            // geofences are added.
            if (!mGeofenceList.isEmpty() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

    }

    private void setupGeoFences(List<Location> locations) {
        for(Location location : locations) {
            // Locations missing either coordinate are left out rather than failing the builder.
            if(location.getLatitude() != null && location.getLongitude() != null) {
                mGeofenceList.add(getGeofenceFromLocation(location));
            }
        }
    }

    private Geofence getGeofenceFromLocation(Location location) {
        float geofenceRadius = STUDIO_PROXIMITY_RADIUS_METERS;
        CredentialsManager credMgr = CredentialsManager.getInstance();
        // Example: a self-check-in radius of 100 gives a 100 m circle, and a null radius or
        // missing settings keeps 50 m.
        if (credMgr.getGymInfo() != null && credMgr.getGymInfo().getSettings() != null) {
            Integer radius = credMgr.getGymInfo().getSettings().getSelfCheckinRadius();
            if (radius != null) {
                geofenceRadius = credMgr.getGymInfo().getSettings().getSelfCheckinRadius();
            }
        }
        // Enter and exit transitions are both requested because the service schedules alarms on
        // enter and cancels them on exit.
        return new Geofence.Builder()
                .setRequestId(getLocationIdentifier(location))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        geofenceRadius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    private String getLocationIdentifier(Location location) {
        Integer locationID = location.getId();
        Integer siteID = location.getSiteId();
        // Location id 12 and site id 3 give the request ID "12-3"; a null id is formatted as
        // "null", and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%1$d-%2$d", locationID, siteID);
    }

    public void removeGeofence() {
        if (mGoogleApiClient.isConnected()) {
            // Removing by PendingIntent drops every geofence registered with it, whatever its
            // request ID.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().

            // Disconnecting right away means the next subscribeLocations sees a disconnected
            // client and reconnects.
            mGoogleApiClient.disconnect();
        }
    }

    void removeGeofenceAndWait() {
        // wait() needs the client's monitor held; the wait lasts up to 5000 ms and ends early only
        // on a notify on mGoogleApiClient or an interrupt.
        synchronized (mGoogleApiClient) {
            try {
                removeGeofence();
                mGoogleApiClient.wait(5000); // block for up to 5 seconds
            } catch (InterruptedException e) {
                Timber.e(e, "Error waiting for thread");
            }
        }
    }

    /**
     * The intent is built once and reused, so later add and remove calls pass an equal
     * PendingIntent.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Context appContext = Application.getInstance().getApplicationContext();
        Intent intent = new Intent(appContext, EngageGeoFenceService.class);
        pendingIntent = PendingIntent.getService(appContext, REQUEST_CODE_GEO_FENCE_SERVICE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without ACCESS_FINE_LOCATION nothing is added and the call only logs.
        if(ContextCompat.checkSelfPermission(Application.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The PendingResult is only logged, not awaited, so a failed add shows up only in the
            // log.
            PendingResult<Status> res = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, mGeofenceList, getGeofencePendingIntent());
            Timber.tag("GEOFENCE").d("onConnected " + res);
        }
        else {
            Timber.tag("GEOFENCE").d("Location Permissions not granted!");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.tag("GEOFENCE").d("onConnectionSuspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.tag("GEOFENCE").d("onConnectionFailed " + result);
    }

    @Override
    public void onResult(Status status) {
        Timber.tag("GEOFENCE").d("onResult " + status);
    }

    private boolean isGooglePlayServicesAvailable() {
        // Any result other than SUCCESS makes subscribeLocations do nothing.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getInstance().getApplicationContext());
        if (ConnectionResult.SUCCESS == resultCode) {
           return true;
        }
        else {
            return false;
        }
    }

}
