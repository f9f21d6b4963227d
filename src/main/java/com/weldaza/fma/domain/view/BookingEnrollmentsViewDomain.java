/*
 * Enrolls a client in a class schedule through a single server request and reports the outcome to
 * a BookingEnrollmentsDomainListener. bookEnrollments picks the date to send and builds the
 * request, and asyncAddClientsToEnrollment then calls startFetchingInfo. proceedWithBooking
 * executes the stored request, or reports a retry error when none is stored. Replies become a
 * success callback, a request for payment options, or an ApplicationException with localized text,
 * and each server reply is sent to analytics.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToEnrollmentsRequest;
import com.weldaza.fma.util.AnalyticsManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BookingEnrollmentsViewDomain extends AbstractBookingViewDomain<AddClientsToEnrollmentsResponse, BookingEnrollmentsViewDomain.BookingEnrollmentsDomainListener> {

    public interface BookingEnrollmentsDomainListener extends BookingViewDomainListener {
        void bookingEnrollmentFinishedSuccessfully(ClassSchedule data, AddClientsToEnrollmentsResponse response);
        void bookingRequirePaymentOptions(ClassSchedule classSchedule);
    }

    /**
     * Built by asyncAddClientsToEnrollment and executed only by proceedWithBooking; it is cleared
     * to null in both of its callbacks.
     */
    private AsyncAddClientsToEnrollmentsRequest asyncAddClientsToEnrollmentRequest;

    public BookingEnrollmentsViewDomain(Activity pActivity, CredentialsManager credMgr, BookingEnrollmentsDomainListener listener) {
        super(pActivity, credMgr, listener);
    }

    public BookingEnrollmentsViewDomain(Fragment pFragment, CredentialsManager credMgr, BookingEnrollmentsDomainListener listener) {
        super(pFragment, credMgr, listener);
    }

    /**
     * Executes the stored enrollment request; if none has been built, or it already finished, the
     * listener gets a booking error carrying the retry text.
     */
    @Override
    protected void proceedWithBooking() {
        if (asyncAddClientsToEnrollmentRequest != null) {
            setRequestPending(true);
            asyncAddClientsToEnrollmentRequest.execute();
        } else {
            setRequestPending(false);
            if (getListener() != null) {
                ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.retry));
                getListener().bookingFinishedWithErrors(error);
            }
        }
    }

    /**
     * The date sent is the current time when the class starts now or earlier, and null when it
     * starts later.
     */
    public void bookEnrollments(String clientID, ClassSchedule data, boolean sendEmailPreference) {
        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarData = Calendar.getInstance();
        calendarData.setTime(data.getStartDate());

        Date sendDate = calendarToday.getTime();
        // a future date was selected
        if (calendarToday.before(calendarData)) {
            sendDate = null;
        }

        asyncAddClientsToEnrollment(clientID, data, sendDate, sendEmailPreference);
    }

    /**
     * Only builds and stores the request; execution waits for proceedWithBooking.
     */
    protected void asyncAddClientsToEnrollment(String clientID, final ClassSchedule classSchedule, Date dateForward, boolean sendEmailPreference) {
        asyncAddClientsToEnrollmentRequest = new AsyncAddClientsToEnrollmentsRequest(clientID, classSchedule.getId(), dateForward, sendEmailPreference, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setRequestPending(false);
                asyncAddClientsToEnrollmentRequest = null;
                if (getListener() != null) {
                    // The Volley error is not passed on, so listeners get null here and must not
                    // rely on an exception to tell what failed.
                    getListener().bookingFinishedWithErrors(null);
                }
            }
        }, new Response.Listener<AddClientsToEnrollmentsResponse>() {
            @Override
            public void onResponse(AddClientsToEnrollmentsResponse response) {
                asyncAddClientsToEnrollmentRequest = null;
                setRequestPending(false);
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("classScheduleID", classSchedule.getId() + "");
                parameters.put("API response Status", response.getStatus());

                if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().bookingEnrollmentFinishedSuccessfully(classSchedule, response);
                    }
                } else {
                    int messageResource = response.getHumanizedMessageResource();
                    // Missing payment options go to a separate callback carrying the class
                    // schedule, not to the error callback.
                    if (messageResource == R.string.class_error_no_payment_options) {
                        if (getListener() != null) {
                            getListener().bookingRequirePaymentOptions(classSchedule);
                        }
                    } else {
                        String message;
                        // When the reply maps to the empty-message resource, the server's merged
                        // error messages are placed into the generic sign-up error text.
                        if (messageResource != R.string.empty_message) {
                            message = Application.getInstance().getString(messageResource);
                        } else {
                            message = Application.getInstance().getString(R.string.class_signup_error_message, response.getMergedErrorMessages());
                        }

                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(new ApplicationException(message));
                        }
                    }
                    // The merged server errors are logged for every failed reply, including the
                    // payment-options case.
                    parameters.put("ErrorMessage", response.getMergedErrorMessages());
                }

                AnalyticsManager.getInstance().trackEvent("AddClientsToEnrollments", parameters);
            }
        });

        // The pending flag is not set here; proceedWithBooking sets it just before the request
        // runs.
        startFetchingInfo();
    }


}
