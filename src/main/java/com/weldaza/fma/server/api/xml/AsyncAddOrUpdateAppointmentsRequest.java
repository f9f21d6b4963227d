package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddOrUpdateAppointmentsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

import java.util.Date;

/**
 * One request type covers both changing an existing appointment and booking a new one. Which one
 * is sent depends on the constructor used, because each builds a different parameter shape.
 */
public class AsyncAddOrUpdateAppointmentsRequest extends
        SOAPServerRequestAbstract<SoapMessageBuilder.AddOrUpdateAppointmentsParam, AddOrUpdateAppointmentsResponse> {

    /**
     * This constructor should be used to cancel or reschedule an existing appointment.
     *
     * @param clientID the user id
     * @param appointmentID the appointment requiring modification
     * @param isLateCancel whether the cancellation is a late cancel
     * @param sendEmail true if the email is sent to user when AddOrUpdateAppointments called
     * @param errorListener Callback for when an error happens
     * @param successListener Callback for when we get a successful response
     */
    public AsyncAddOrUpdateAppointmentsRequest(String clientID, Integer appointmentID,
                                         Boolean isLateCancel, boolean sendEmail, Response.ErrorListener errorListener,
                                               Response.Listener<AddOrUpdateAppointmentsResponse> successListener) {
        // Only the appointment id and late-cancel flag are set. No location, staff or time is
        // given for this form.
        super("/0_5/AppointmentService.asmx",
                new SoapMessageBuilder.AddOrUpdateAppointmentsParam(clientID, appointmentID, isLateCancel, sendEmail), errorListener, successListener);
        // Both constructors turn this off, so a failed change or booking is delivered to the
        // success listener instead of being thrown.
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * This constructor should be used while creating a new appointment.
     *
     * @param clientID the user id
     * @param locationID the session will be created as session of this location id
     * @param staffID Id of the staff to schedule for
     * @param resourceID Id of the resource to seschedule with
     * @param sessionType sets the session type and so the program of the session
     * @param startDateTime Day and time when session will start
     * @param notes notes for session
     * @param sendEmail true if user should be sent email about this appointment
     * @param errorListener error callback
     * @param successListener success callback
     */
    public AsyncAddOrUpdateAppointmentsRequest(String clientID, Integer locationID, Long staffID,
                                               Integer resourceID, Integer sessionType, Date startDateTime, String notes,
                                               boolean sendEmail, Response.ErrorListener errorListener, Response.Listener<AddOrUpdateAppointmentsResponse> successListener) {
        // The argument order differs from this constructor's signature: locationID comes before
        // clientID in the parameter object.
        super("/0_5/AppointmentService.asmx",
                new SoapMessageBuilder.AddOrUpdateAppointmentsParam(locationID, clientID, staffID, resourceID, sessionType, startDateTime, notes, sendEmail),
                errorListener, successListener);
        setThrowExceptionIfNoSuccess(false);
    }


    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddOrUpdateAppointmentsParam param) {

        return SoapMessageBuilder.buildAddOrUpdateAppointmentsSoapMessage(gymCredentials, param);
    }

    @Override
    protected BaseMindBodyResponseParser<AddOrUpdateAppointmentsResponse> getXmlParser() {

        return AddOrUpdateAppointmentsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // Must match the operation named in the SOAP body built by
        // buildAddOrUpdateAppointmentsSoapMessage.
        return "http://clients.galrelor.com/api/0_5/AddOrUpdateAppointments";
    }
}
