/*
 * Wraps the single appointment returned by an add-or-update-appointments call. It tightens the
 * base success check with the appointment's action and maps the appointment's first message to a
 * string resource. Message patterns are tried in order, and when there is no message the base
 * class picks the resource.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {

    private Appointment appointment;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    @Override
    public boolean isSuccess() {
        // The call succeeds only if the base status succeeds and the action is neither Failed nor
        // None; Booked, Updated or any other value passes. The appointment must be set before this
        // is called.
        return super.isSuccess() && !appointment.isActionFailed()
                && !appointment.isActionNone();
    }

    /**
     * Returns the first appointment message, or an empty string when there is no appointment or no
     * messages. The message list itself must be non-null.
     */
    public String getErrorString() {
        String message = "";
        if (appointment != null && !appointment.getMessages()
                .isEmpty()) {
            message = appointment.getMessages()
                    .get(0);
        }
        return message;
    }

    @Override
    public int getHumanizedMessageResource() {
        int messageResource;
        String message = null;
        if (appointment != null && !appointment.getMessages()
                .isEmpty()) {
            message = appointment.getMessages()
                    .get(0);
        }

        if (message != null) {
            // Only the already-booked pattern uses DOTALL, so it can match across lines. In the
            // Pattern.matches checks, .* stops at a newline and the whole message must match.
            Matcher alreadyBookedMatcher =
                    Pattern.compile("(.*) Already booked (.*)", Pattern.DOTALL)
                            .matcher(message);

            if (Pattern.matches("(.*) Needs payment (.*)", message)) {
                messageResource = R.string.appointment_no_payment;
            } else if (alreadyBookedMatcher.matches()) {
                messageResource = R.string.class_error_client_already_booked;
            } else if (Pattern.matches(
                    "AppointmentScheduleID - The AppointmentScheduleID is required.", message)) {
                messageResource = R.string.appointment_invalid_time;
            } else if (Pattern.matches("(.*) Appointment is outside of cancelation window.",
                    message)) {
                messageResource = R.string.appointment_late_cancel_warning_msg;
            } else if (Pattern.matches(".*Appointment has no associated visit.*", message)) {
                messageResource = R.string.appointment_late_cancel_no_visits;
            } else {
                messageResource = R.string.appointment_error_default;
            }
        } else {
            // Used when there is no appointment or its message list is empty.
            messageResource = super.getHumanizedMessageResource();
        }

        return messageResource;
    }

    @Override
    public String toString() {
        return "AddOrUpdateAppointmentsResponse [appointment=" + appointment + ", getStatus()="
                + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()="
                + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()="
                + getTotalPageCount() + "]";
    }

}
