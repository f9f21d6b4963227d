package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetVisitsResponseParser;

import java.util.Date;

/**
 * Request for the GetClientVisits SOAP operation; the constructors chain down to the one that
 * takes showUnpaid.
 */
public class AsyncGetClientVisitsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetVisitsParam, GetVisitsResponse> {

    /**
     * Call GetClientVisitsRequest to retrieve an array of visits for the client on a single day
     *
     * @param clientID - The ID of the Client for whom you are obtaining the currently scheduled classes.
     * @param theDate  - The date for the visits.
     * @param listener
     */
    public AsyncGetClientVisitsRequest(String clientID, Date theDate, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // A single day becomes a range with the same start and end date, for example from 5 to 5.
        this(clientID, theDate, theDate, errorListener, listener);
    }

    /**
     * Call GetClientVisitsRequest to retrieve an array of visits for the client in the provided range
     *
     * @param clientID - The ID of the Client for whom you are obtaining the currently scheduled classes.
     * @param fromDate - The start date for the visits.
     * @param toDate   - The end date for the visits.
     * @param listener
     */
    public AsyncGetClientVisitsRequest(String clientID, Date fromDate, Date toDate, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // Range queries default to showUnpaid false, so all visits are returned rather than only
        // unpaid ones.
        this(clientID, fromDate, toDate, false, errorListener, listener);
    }

    /**
     * Call GetClientVisitsRequest to retrieve an array of visits for the client in the provided range
     *
     * @param clientID   - The ID of the Client for whom you are obtaining the currently scheduled classes.
     * @param fromDate   - The start date for the visits.
     * @param toDate     - The end date for the visits.
     * @param showUnpaid - Whether to show only the client's unpaid visits.
     * @param listener
     */
    public AsyncGetClientVisitsRequest(String clientID, Date fromDate, Date toDate, boolean showUnpaid, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // Only this constructor reaches the base class, so any shared setup belongs here.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetVisitsParam(clientID, fromDate, toDate, showUnpaid), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetVisitsParam data) {
        // Uses the visits builder, not the schedule builder, even though both requests share
        // GetVisitsParam.
        return SoapMessageBuilder.buildGetClientVisitsSoapMessage(creds, data);
    }

    @Override
    protected BaseMindBodyResponseParser<GetVisitsResponse> getXmlParser() {
        return GetVisitsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClientVisits";
    }

}
