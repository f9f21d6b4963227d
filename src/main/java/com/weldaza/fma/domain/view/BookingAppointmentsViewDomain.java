/*
 * Books and cancels appointments and loads the bookable start times for a session type, turning
 * each server reply into calls on a BookingAppointmentsDomainListener. Booking is a two-step
 * chain: bookAppointment builds a resource lookup for the chosen time slot and calls
 * startFetchingInfo, proceedWithBooking executes that stored lookup, and its success callback
 * starts the add-or-update booking request with the first resource found. Booking and cancelling
 * share one add-or-update request field, so starting either cancels the other while it is still in
 * flight. Each request callback clears its field and the pending flag before notifying the
 * listener, and add-or-update replies are also sent to analytics.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateAppointmentsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetActiveSessionTimesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetResourcesRequest;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingAppointmentsViewDomain extends AbstractBookingViewDomain<AddOrUpdateAppointmentsResponse, BookingAppointmentsViewDomain.BookingAppointmentsDomainListener> {

    /**
     * Results of booking, cancelling and time lookups are reported through these callbacks; every
     * call in this class checks getListener() for null first, so with no listener the results are
     * silently dropped.
     */
    public interface BookingAppointmentsDomainListener extends BookingViewDomainListener {
        void appointmentCancelSuccess(Appointment data);
        void appointmentBookingSuccess(Appointment data);
        void appointmentsGetSessionTimesSuccess(List<Time> data);

        void appointmentCancelError(Exception error);
        void appointmentsGetSessionTimesError(Exception error);
        void appointmentHasNoPayments(Appointment appointment);
        void appointmentCancelIsLateCancel();
    }

    /**
     * Resource lookup stored by createRequestForGetResources and executed later by
     * proceedWithBooking; it is null before the first booking and after its reply or error.
     */
    private AsyncGetResourcesRequest asyncGetResourcesRequest;
    /**
     * Shared by the booking and the cancel flows, so only one add-or-update call is tracked at a
     * time.
     */
    private AsyncAddOrUpdateAppointmentsRequest asyncAddOrUpdateAppointmentsRequest;
    private AsyncGetActiveSessionTimesRequest asyncGetActiveSessionTimesRequest;

    public BookingAppointmentsViewDomain(Activity pActivity, CredentialsManager credMgr, BookingAppointmentsDomainListener listener) {
        super(pActivity, credMgr, listener);
    }

    public BookingAppointmentsViewDomain(Fragment pFragment, CredentialsManager credMgr, BookingAppointmentsDomainListener listener) {
        super(pFragment, credMgr, listener);
    }

    /**
     * Executes the stored resource lookup and marks a request pending; if no lookup has been
     * built, or it already finished and was cleared, the listener gets a booking error carrying
     * the retry text instead.
     */
    @Override
    protected void proceedWithBooking() {
        if (asyncGetResourcesRequest != null) {
            setRequestPending(true);
            asyncGetResourcesRequest.execute();
        } else {
            setRequestPending(false);
            if (getListener() != null) {
                ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.retry));
                getListener().bookingFinishedWithErrors(error);
            }
        }
    }

    /**
     * The late-cancel flag is passed through unchanged; the server's reply decides whether a
     * late-cancel warning comes back.
     */
    public void cancelAppointment(String clientId, Visit visitItem, Boolean isLateCancel) {
        cancelAppointmentsRequest(clientId, visitItem, isLateCancel);
    }

    /**
     * Sends the cancel for the visit's appointment ID, replacing any add-or-update request still
     * running. On a network error the raw Volley error goes to appointmentCancelError; otherwise
     * the reply is mapped to a listener call and always reported to analytics.
     */
    private void cancelAppointmentsRequest(final String clientID, final Visit visitItem, final Boolean isLateCancel) {
        if (asyncAddOrUpdateAppointmentsRequest != null) {
            asyncAddOrUpdateAppointmentsRequest.cancel();
        }

        // send the email preference with the request
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String prefEmailConfirmation = Application.getInstance().getString(R.string.preference_key_email_confirmation);
        // An unset preference counts as true, so confirmation emails are requested unless the user
        // has turned them off.
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);
        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest(clientID, visitItem.getAppointmentID(), isLateCancel, sendEmailPreference, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncAddOrUpdateAppointmentsRequest = null;
                setRequestPending(false);
                if (getListener() != null) {
                    getListener().appointmentCancelError(error);
                }
            }
        }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {
            @Override
            public void onResponse(final AddOrUpdateAppointmentsResponse response) {
                asyncAddOrUpdateAppointmentsRequest = null;
                setRequestPending(false);

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("appointmentID", String.valueOf(visitItem.getAppointmentID()));
                parameters.put("isLateCancel", String.valueOf(isLateCancel));
                parameters.put("API response Status", response.getStatus());

                if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().appointmentCancelSuccess(response.getAppointment());
                    }
                } else {
                    int humanizedError = response.getHumanizedMessageResource();
                    String message = null;

                    // The name from the returned appointment's session type is preferred; the
                    // visit's own name is the fallback when the reply has no appointment or no
                    // session type.
                    String apptName;
                    if (response.getAppointment() != null && response.getAppointment().getSessionType() != null) {
                        apptName = response.getAppointment().getSessionType().getName();
                    } else {
                        apptName = visitItem.getName();
                    }

                    // Maps the reply's humanized message resource to the text shown to the user. A
                    // message left null means no error callback is made at all.
                    switch (humanizedError) {
                        case R.string.appointment_error_default:
                            message = Application.getInstance().getString(humanizedError, apptName, response.getErrorString());
                            break;
                        case R.string.appointment_invalid_time:
                        case R.string.class_error_client_already_booked:
                            message = Application.getInstance().getString(humanizedError);
                            break;
                        // Only this case leaves message null, so the listener gets
                        // appointmentCancelIsLateCancel and not appointmentCancelError, and no
                        // ErrorMessage is logged.
                        case R.string.appointment_late_cancel_warning_msg:
                            if (getListener() != null) {
                                getListener().appointmentCancelIsLateCancel();
                            }
                            break;
                        case R.string.appointment_no_payment:
                            message = Application.getInstance().getString(humanizedError, apptName);
                            break;
                        // The studio name comes from the gym contact's title, or the app name when
                        // no gym info or contact is available.
                        case R.string.appointment_late_cancel_no_visits:
                            String studioName;
                            if (CredentialsManager.getInstance().getGymInfo() != null
                                    && CredentialsManager.getInstance().getGymInfo().getContact() != null) {
                                studioName = CredentialsManager.getInstance().getGymInfo().getContact().getTitle();
                            } else {
                                studioName = Application.getInstance().getString(R.string.app_name);
                            }
                            message = Application.getInstance().getString(R.string.appointment_late_cancel_no_visits, apptName, studioName);
                            break;
                        // An unknown resource gives an empty message, so appointmentCancelError is
                        // still called, but with a null exception.
                        default:
                            message = "";
                    }

                    if (message != null) {
                        parameters.put("ErrorMessage", message);
                        ApplicationException exception = null;
                        if (!StringUtil.isEmpty(message)) {
                            exception = new ApplicationException(message);
                        }
                        if (getListener() != null) {
                            getListener().appointmentCancelError(exception);
                        }
                    }
                }
                // Reached for every server reply, successful or not, but not on a network error,
                // which returns through the error listener before this point.
                AnalyticsManager.getInstance().trackEvent("AddOrUpdateAppointmentsCancel", parameters);
            }
        });
        // The pending flag is set before execute so it is already true when a callback clears it.
        setRequestPending(true);
        asyncAddOrUpdateAppointmentsRequest.execute();
    }

    /**
     * Loads the start times that can be booked for the item's session type, between its start time
     * and its bookable end time. Any earlier time lookup still running is cancelled first, and the
     * times are passed to the listener as the server returns them.
     */
    public void getActiveSessionTimes(final ScheduleItem scheduleItem) {
        if (asyncGetActiveSessionTimesRequest != null) {
            asyncGetActiveSessionTimesRequest.cancel();
        }
        Integer sessionTypeID = scheduleItem.getSessionType().getId();
        Date fromDate = scheduleItem.getStartDateTime();
        Date toDate = scheduleItem.getBookableEndDateTime();
        asyncGetActiveSessionTimesRequest = new AsyncGetActiveSessionTimesRequest(sessionTypeID, fromDate, toDate, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncGetActiveSessionTimesRequest = null;
                setRequestPending(false);
                if (getListener() != null) {
                    getListener().appointmentsGetSessionTimesError(error);
                }
            }
        }, new Response.Listener<GetActiveSessionTimesResponse>() {
            @Override
            public void onResponse(GetActiveSessionTimesResponse response) {
                asyncGetActiveSessionTimesRequest = null;
                setRequestPending(false);
                if (getListener() != null) {
                    getListener().appointmentsGetSessionTimesSuccess(response.getTimes());
                }
            }
        });
        setRequestPending(true);
        asyncGetActiveSessionTimesRequest.execute();
    }

    /**
     * Second step of booking, run from the resource lookup's success callback with the chosen
     * resource ID, which may be null. Network errors go to bookingFinishedWithErrors; a reply
     * saying no payment is available goes to appointmentHasNoPayments, and any other failure
     * becomes an ApplicationException with localized text.
     */
    private void asyncAddOrUpdateAppointmentsRequest(final String clientID, final ScheduleItem scheduleItem,
                                                     final Integer resourceID, final Date selectedStartTime,
                                                     final String notes) {
        final Long staffID = scheduleItem.getStaff().getId();
        final Integer sessionTypeID = scheduleItem.getSessionType().getId();

        // send the email preference with the request
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String prefEmailConfirmation = Application.getInstance().getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);
        Integer locationID;
        // The schedule item's location is used when present; otherwise the location ID comes from
        // the stored gym credentials.
        if (scheduleItem.getLocation() != null) {
            locationID = scheduleItem.getLocation().getId();
        } else {
            locationID = Integer.valueOf(CredentialsManager.getInstance(Application.getInstance()).getGymCredentials().getLocationid());
        }

        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest(clientID, locationID, staffID, resourceID,
                sessionTypeID, selectedStartTime, notes, sendEmailPreference, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncAddOrUpdateAppointmentsRequest = null;
                setRequestPending(false);
                if (getListener() != null) {
                    getListener().bookingFinishedWithErrors(error);
                }
            }
        }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {
            @Override
            public void onResponse(AddOrUpdateAppointmentsResponse response) {
                asyncAddOrUpdateAppointmentsRequest = null;
                setRequestPending(false);
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("staffID", String.valueOf(staffID));
                parameters.put("sessionTypeID", String.valueOf(sessionTypeID));
                parameters.put("startDateTime", selectedStartTime.toString());
                parameters.put("API response Status", response.getStatus());
                // Success hands the server's appointment to the listener; the analytics map is
                // built first so both outcomes are logged with the same keys.
                if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().appointmentBookingSuccess(response.getAppointment());
                    }
                } else {
                    parameters.put("ErrorMessage", response.getMessage());

                    int messageResource = response.getHumanizedMessageResource();
                    // No error text is shown here. The listener gets an unsaved Appointment built
                    // from the schedule item, the chosen start time and the notes, so booking can
                    // be retried after a payment option is picked.
                    if (messageResource == R.string.appointment_no_payment) {
                        // let the listener handle the missing payment option
                        if (getListener() != null) {
                            // build the appointment to book from the scheduleItem, start time and notes
                            Appointment appoinmentToBook = new Appointment();
                            appoinmentToBook.setSessionType(scheduleItem.getSessionType());
                            appoinmentToBook.setStaff(scheduleItem.getStaff());
                            appoinmentToBook.setStartDateTime(selectedStartTime);
                            appoinmentToBook.setNotes(notes);
                            appoinmentToBook.setLocation(scheduleItem.getLocation());

                            if (getListener() != null) {
                                getListener().appointmentHasNoPayments(appoinmentToBook);
                            }
                        }
                    } else {
                        String msg;

                        // For the default error the session type name comes from the returned
                        // appointment, or an empty string if the reply has none, followed by the
                        // server's error string; any other resource is shown without format
                        // arguments.
                        if (messageResource == R.string.appointment_error_default) {
                            String sessionTypeName = response.getAppointment() != null
                                    && response.getAppointment().getSessionType() != null ? response.getAppointment().getSessionType().getName() : "";
                            msg = Application.getInstance().getString(R.string.appointment_error_default, sessionTypeName, response.getErrorString());
                        } else if (messageResource == R.string.appointment_invalid_time) {
                            msg = Application.getInstance().getString(R.string.appointment_invalid_time);
                        } else {
                            msg = Application.getInstance().getString(messageResource);
                        }

                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(new ApplicationException(msg));
                        }
                    }
                }

                AnalyticsManager.getInstance().trackEvent("AddOrUpdateAppointments", parameters);
            }
        });
        setRequestPending(true);
        asyncAddOrUpdateAppointmentsRequest.execute();
    }

    /**
     * Starts a booking by building the resource lookup and then calling startFetchingInfo; the
     * add-or-update request itself is created only after that lookup succeeds.
     */
    public void bookAppointment(String clientID, ScheduleItem scheduleItem, Date selectedStartTime, String notes) {
        // A cancel still waiting for its answer is dropped, as a cancel drops a booking.
        if (asyncAddOrUpdateAppointmentsRequest != null) {
            asyncAddOrUpdateAppointmentsRequest.cancel();
        }
        createRequestForGetResources(clientID, scheduleItem, selectedStartTime, notes);
        startFetchingInfo();
    }

    /**
     * Builds, but does not execute, the resource lookup for the chosen slot, and stores it for
     * proceedWithBooking.
     */
    private void createRequestForGetResources(final String clientID, final ScheduleItem scheduleItem,
                                              final Date selectedStartTime, final String notes) {
        final Integer sessionTypeID = scheduleItem.getSessionType().getId();

        // the end time is the start time plus the session type's default length in minutes
        Date selectedEndDateTime = scheduleItem.getEndDateTime();
        // Without a default length, the schedule item's own end time is kept. For example, a
        // 45-minute default adds 45 × 60 × 1000 = 2,700,000 ms, so a 10:00 start gives a 10:45
        // end.
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            selectedEndDateTime = new Date(selectedStartTime.getTime() +
                    (1000 * 60 * scheduleItem.getSessionType().getDefaultTimeLength().intValue()));
        }

        asyncGetResourcesRequest = new AsyncGetResourcesRequest(selectedStartTime, selectedEndDateTime, sessionTypeID,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        asyncGetResourcesRequest = null;
                        setRequestPending(false);
                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(error);
                        }
                    }
                }, new Response.Listener<GetResourcesResponse>() {
            @Override
            public void onResponse(GetResourcesResponse response) {
                // The pending flag is left set on success because the booking request that follows
                // sets it again and clears it in its own callbacks.
                asyncGetResourcesRequest = null;

                Integer resourceID = null;
                // When several resources are free, the first one in the reply is booked; an empty
                // list books with a null resource ID.
                if (response.getResources().size() > 0) {
                    resourceID = response.getResources().get(0).getId();
                }
                asyncAddOrUpdateAppointmentsRequest(clientID, scheduleItem, resourceID, selectedStartTime, notes);
            }
        });
    }
}
