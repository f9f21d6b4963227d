package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientScheduleResponseParser;

import java.util.Date;

/**
 * Request for the GetClientSchedule SOAP operation; it shares GetVisitsParam and GetVisitsResponse
 * with the client visits request but uses its own message builder and parser.
 */
public class AsyncGetClientScheduleRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetVisitsParam, GetVisitsResponse> {

    /**
     * Call GetClientSchedule to retrieve an array of visits for the client on a single day
     *
     * @param clientID - The ID of the Client for whom you are obtaining the currently scheduled classes.
     * @param theDate  - The date for the visits.
     * @param listener
     */
    public AsyncGetClientScheduleRequest(String clientID, Date theDate, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // A single day is sent as a range whose start and end are the same date.
        this(clientID, theDate, theDate, errorListener, listener);
    }

    /**
     * Call GetClientSchedule to retrieve an array of visits for the client in the provided range
     *
     * @param clientID - The ID of the Client for whom you are obtaining the currently scheduled classes.
     * @param fromDate - The start date for the visits.
     * @param toDate   - The end date for the visits.
     * @param listener
     */
    public AsyncGetClientScheduleRequest(String clientID, Date fromDate, Date toDate, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // No unpaid flag is given here, unlike the visits request, which passes one explicitly.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetVisitsParam(clientID, fromDate, toDate), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetVisitsParam data) {
        // Builds a schedule message, not a visits message, even though the parameter type is
        // shared.
        return SoapMessageBuilder.buildGetClientScheduleSoapMessage(creds, data);
    }

    @Override
    protected BaseMindBodyResponseParser<GetVisitsResponse> getXmlParser() {
        return GetClientScheduleResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClientSchedule";
    }

}
