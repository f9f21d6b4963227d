/*
 * Handles the broadcast that (re)registers geofences. For a logged-in user with gym credentials,
 * it uses the cached locations or fetches them from the server and caches the result, then calls
 * registerGeofence. registerGeofence, when geofencing is enabled, removes existing geofences and
 * subscribes the new locations on a background thread.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Geofence Registration Broadcast Receiver
 * This is called whenever we need to read all the saved locations (or fetch them from the server)
 * and register those locations as geofences
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_GEOFENCE_REGISTER
            = Application.PACKAGE_NAME + ".GEOFENCE_REGISTER";

    private AsyncGetLocationsRequest mAsyncGetLocationsRequest;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Timber.d("Received Registration intent (%1$s!", intent != null ? intent.toString() : "none");
        final CredentialsManager credentialsManager = CredentialsManager
                .getInstance(context.getApplicationContext());

        // Anonymous users and users without gym credentials get no geofences.
        if (!credentialsManager.isAnonymousUser() && credentialsManager.getGymCredentials() != null) {
            List<com.weldaza.fma.model.Location> locations = credentialsManager.getLocations();
            // An empty cache is treated like a missing one and triggers a server fetch.
            if (locations == null || locations.size() == 0) {
                getLocationsFromServer(context, credentialsManager);
            } else {
                registerGeofence(context, locations);
            }
        }
    }

    public void registerGeofence(final Context context, final List<com.weldaza.fma.model.Location> locations) {
        CredentialsManager credMgr = CredentialsManager.getInstance(context);
        if(credMgr.isGeofenceEnabled()) {
            // A separate thread is used because removeGeofenceAndWait can block for up to 5
            // seconds.
            Thread geofencingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EngageGeoFence geoFence = EngageGeoFence.getInstance();
                    // Removing first disconnects the client, so subscribeLocations connects again
                    // and onConnected registers the new list.
                    geoFence.removeGeofenceAndWait();
                    geoFence.subscribeLocations(locations);
                }
            });
            geofencingThread.start();
        }
    }

    public void getLocationsFromServer(final Context context, final CredentialsManager credentialsManager) {
        // An earlier request still in flight on this receiver is cancelled so only the latest
        // result registers geofences.
        if (mAsyncGetLocationsRequest != null) {
            mAsyncGetLocationsRequest.cancel();
        }

        mAsyncGetLocationsRequest
                = new AsyncGetLocationsRequest(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing the field on error lets a later call start a fresh request
                        // without cancelling.
                        mAsyncGetLocationsRequest = null;
                    }
                },
                new Response.Listener<GetLocationsResponse>() {
                    @Override
                    public void onResponse(GetLocationsResponse response) {
                        mAsyncGetLocationsRequest = null;

                        // A null location list becomes empty; it is still cached, and
                        // registerGeofence then removes the old geofences while subscribeLocations
                        // adds none.
                        ArrayList<com.weldaza.fma.model.Location> locations = new ArrayList<>();
                        if (response.getLocations() != null) {
                            locations.addAll(response.getLocations());
                        }
                        credentialsManager.setLocations(locations);
                        registerGeofence(context, locations);
                    }
                });

        mAsyncGetLocationsRequest.execute();
    }

}
