/*
 * Handles geofence transitions delivered through the PendingIntent that EngageGeoFence registers.
 * On enter, for a logged-in user, it requests today's schedule and schedules a
 * GeofenceAlarmReceiver alarm for each non-appointment visit that starts within two hours and is
 * not signed in. On exit, it cancels all saved alarms and the app's notifications.
 */
package com.weldaza.fma.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class EngageGeoFenceService extends IntentService {
    /**
     * 2 h = 7,200,000 ms, which fits in an int.
     */
    private static final int VISIT_MILLIS_BEFORE_STARTS = 2*60*60*1000;

    public EngageGeoFenceService() {
        super(EngageGeoFenceService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A malformed intent gives an event whose hasError result decides the branch below.
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);
        if (geoFenceEvent.hasError()) {
            int errorCode = geoFenceEvent.getErrorCode();
            // Normally, no special handling is urgently required.
            Timber.e("Location Services error: %1$s", errorCode);
        } else {
            // Transitions other than enter and exit fall through both branches and do nothing.
            int transitionType = geoFenceEvent.getGeofenceTransition();
            List<Geofence> triggeringGeofences = geoFenceEvent.getTriggeringGeofences();

            if (Geofence.GEOFENCE_TRANSITION_ENTER == transitionType) {
                Timber.d("Entering for geofences = %1$s", triggeringGeofences);
                // we check if the client has any coming up visits in the next 2 hours
                CredentialsManager credMgr = CredentialsManager.getInstance(this);
                if (!credMgr.isAnonymousUser()) { //Making sure the user is logged in
                    String clientID = credMgr.getClientId();
                    // The same date is passed as start and end, so the request covers only today.
                    Date today = Calendar.getInstance().getTime();
                    AsyncGetClientScheduleRequest mGetClientScheduleRequest;
                    // execute() below starts the request; the visits are handled later in
                    // onResponse.
                    mGetClientScheduleRequest = new AsyncGetClientScheduleRequest(clientID, today, today
                            , new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Timber.e(error, "API call failed");
                                }
                            }, new Response.Listener<GetVisitsResponse>() {
                                @Override
                                public void onResponse(GetVisitsResponse response) {
                                    // An unsuccessful or empty response schedules nothing.
                                    if (response.isSuccess()
                                            && response.getVisits().size() > 0) {
                                        // Sorting a copy leaves the response's own list order
                                        // untouched.
                                        ArrayList<Visit> visits = new ArrayList(response.getVisits());
                                        Collections.sort(visits, GetVisitsResponse
                                                .getVisitComparatorByDate());
                                        // in next 2 hrs?
                                        Date nowDateTime = Calendar.getInstance().getTime();
                                        // Each non-appointment visit is checked against its own
                                        // start time.
                                        for (Visit visit:visits)
                                            if (!VisitsFilter.isAppointment(visit)) {
                                                Date visitDateTime = visit.getStartDateTime();
                                                // Example: a visit at 10:00 checked at 08:30 gives
                                                // 5,400,000 ms, within 7,200,000, so it qualifies;
                                                // visits already started give a negative difference
                                                // and also pass here, but registerAlarm returns
                                                // early for them.
                                                if (visitDateTime.getTime() - nowDateTime.getTime()
                                                        <= VISIT_MILLIS_BEFORE_STARTS) {
                                                    // only if the visit is not signed in yet
                                                    if (visit.getSignedIn() == null
                                                            || !visit.getSignedIn())
                                                        GeofenceAlarmReceiver.registerAlarm(EngageGeoFenceService.this, visit); // set an alarm before startTime
                                                }
                                            }
                                    }
                                }
                            });

                    mGetClientScheduleRequest.execute();
                }
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transitionType) {
                Timber.d("Geofence Exit the area");
                // Leaving any fenced location clears every saved alarm and all notifications, not
                // just those for that location.
                GeofenceAlarmReceiver.unregisterAlarms(this);
            }
        }
    }

}
