/*
 * Handles the quick check-in broadcast. When the intent carries a Visit under EXTRA_VISIT, it logs
 * an analytics event, sends an update-client-visits request for that visit's id, and replaces the
 * visit's notification with a succeeded or failed one once the server answers. The two listener
 * classes capture the context and the original visit, so either outcome can update the
 * notification, and both clear the pending-request field when they finish.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncUpdateClientVisitsRequest;
import com.weldaza.fma.util.AnalyticsManager;

public class QuickCheckinReceiver extends BroadcastReceiver {

    /**
     * Action string for this broadcast, prefixed with the package name; the extra key below is
     * built the same way.
     */
    public static final String ACTION_QUICK_CHECKIN = Application.PACKAGE_NAME
            + ".ACTION_QUICK_CHECKIN";
    public static final String EXTRA_VISIT = Application.PACKAGE_NAME + ".EXTRA_VISIT";

    private class AsyncUpdateClientVisitCheckinListener implements
            com.android.volley.Response.Listener<UpdateClientVisitsResponse> {

        private Context context;
        private Visit visit;

        public AsyncUpdateClientVisitCheckinListener(Context context, Visit visit) {
            this.context = context;
            this.visit = visit;
        }

        @Override
        public void onResponse(UpdateClientVisitsResponse response) {
            // Success needs a successful response and the first returned visit marked signed in.
            // Boolean.TRUE.equals treats a null signed-in value as not signed in, and get(0)
            // assumes the response holds at least one visit.
            if (response.isSuccess()) {
                Visit updatedVisit = response.getVisits().get(0);

                if (Boolean.TRUE.equals(updatedVisit.getSignedIn())) {
                    notifyCheckinSucceed(context, updatedVisit);
                } else {
                    notifyCheckinFailed(context, updatedVisit);
                }

            } else {
                // request failed. Show fail notification
                notifyCheckinFailed(context, visit);
            }

            // Clearing the field means the next check-in has no completed request to cancel.
            mAsyncUpdateClientVisitsRequest = null;
        }

    }

    private class AsyncUpdateClientVisitCheckinErrorListener implements Response.ErrorListener {

        private Context context;
        private Visit visit;

        public AsyncUpdateClientVisitCheckinErrorListener(Context context, Visit visit) {
            this.context = context;
            this.visit = visit;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A Volley error yields no updated visit, so the failure notification uses the
            // original visit from the intent.
            notifyCheckinFailed(context, visit);

            mAsyncUpdateClientVisitsRequest = null;
        }
    }

    private AsyncUpdateClientVisitsRequest mAsyncUpdateClientVisitsRequest;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras or without the visit key are ignored, and no analytics event
        // is tracked for them.
        if (intent.getExtras() != null
                && intent.getExtras().containsKey(QuickCheckinReceiver.EXTRA_VISIT)) {

            AnalyticsManager.getInstance().trackEvent("QuickCheckinPressed");

            Visit visit = intent.getExtras().getParcelable(QuickCheckinReceiver.EXTRA_VISIT);
            onCheckMeInButtonClick(context, visit);
        }
    }

    private void onCheckMeInButtonClick(Context context, Visit visit) {

        // Cancels any request this instance still holds before a new one replaces it in the field.
        if (mAsyncUpdateClientVisitsRequest != null) {
            mAsyncUpdateClientVisitsRequest.cancel();
        }

        // The visit read from the extra must be non-null here.
        long visitId = visit.getId();

        mAsyncUpdateClientVisitsRequest =
                new AsyncUpdateClientVisitsRequest(visitId,
                        new AsyncUpdateClientVisitCheckinErrorListener(context, visit),
                        new AsyncUpdateClientVisitCheckinListener(context, visit));

        mAsyncUpdateClientVisitsRequest.execute();
    }

    /**
     * Both notify helpers hand the visit to NotificationFactory with a type. On the failure path
     * the visit may be either the server's updated visit or the original one.
     */
    private void notifyCheckinFailed(Context context, Visit updatedVisit) {
        NotificationFactory.updateNotification(context, updatedVisit,
                NotificationFactory.NotificationType.CHECKIN_FAILED);
    }

    private void notifyCheckinSucceed(Context context, Visit updatedVisit) {
        NotificationFactory.updateNotification(context, updatedVisit,
                NotificationFactory.NotificationType.CHECKIN_SUCCEED);
    }
}
