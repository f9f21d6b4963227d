/*
 * SOAP request to the appointment service for the start times of a session type between two dates.
 * The constructor packs the id and range into one parameter object. buildSoapMessage turns it and
 * the gym credentials into the body, and the shared parser reads the reply into a
 * GetActiveSessionTimesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.TimeParser;

import java.util.Date;

/**
 * Request for the GetActiveSessionTimes SOAP operation: the times an appointment of a session type can start at, from one time to another.
 */
public class AsyncGetActiveSessionTimesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.IdAndRangeParam, GetActiveSessionTimesResponse> {

    /**
     * The parser is built once and shared by every instance. It reads the Times list under
     * GetActiveSessionTimesResult with TimeParser's list parser and stores the list through
     * setTimes on a new response.
     */
    private static final BaseMindBodyResponseParser<GetActiveSessionTimesResponse> PARSER = new ListResultParser<>("GetActiveSessionTimesResult", "Times",
            TimeParser.getListParser(), GetActiveSessionTimesResponse::new, GetActiveSessionTimesResponse::setTimes);

    public AsyncGetActiveSessionTimesRequest(Integer sessionTypeID, Date from, Date to, Response.ErrorListener errorListener, Response.Listener<GetActiveSessionTimesResponse> listener) {
        // The session type id and the from and to dates travel together as one IdAndRangeParam,
        // which buildSoapMessage hands to the message builder.
        super("/0_5/AppointmentService.asmx", new SoapMessageBuilder.IdAndRangeParam(sessionTypeID, from, to), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.IdAndRangeParam param) {
        return SoapMessageBuilder.buildGetActiveSessionTimesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetActiveSessionTimesResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        // The action names GetActiveSessionTimes and has to match the operation in the message
        // body.
        return "http://clients.galrelor.com/api/0_5/GetActiveSessionTimes";
    }
}
