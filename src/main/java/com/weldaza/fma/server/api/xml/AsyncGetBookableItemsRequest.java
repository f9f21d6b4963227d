/*
 * SOAP request to the appointment service for the spans in which a session type can be booked
 * between two dates. The id and the range travel as one IdAndRangeParam. The shared parser reads
 * the reply's schedule items into a GetBookableItemsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.ScheduleItemParser;

import java.util.Date;

/**
 * Request for the GetBookableItems SOAP operation: the spans in which a session type can be booked, day by day.
 */
public class AsyncGetBookableItemsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.IdAndRangeParam, GetBookableItemsResponse> {

    /**
     * The parser is built once for all instances. It looks for ScheduleItems under
     * GetBookableItemsResult, parses each item with ScheduleItemParser, and stores the list
     * through setScheduleItems.
     */
    private static final BaseMindBodyResponseParser<GetBookableItemsResponse> PARSER = new ListResultParser<>("GetBookableItemsResult", "ScheduleItems",
            ScheduleItemParser.getListParser(), GetBookableItemsResponse::new, GetBookableItemsResponse::setScheduleItems);

    public AsyncGetBookableItemsRequest(Integer sessionTypeID, Date startDate, Date endDate, Response.ErrorListener errorListener, Response.Listener<GetBookableItemsResponse> listener) {
        super("/0_5/AppointmentService.asmx", new SoapMessageBuilder.IdAndRangeParam(sessionTypeID, startDate, endDate), errorListener, listener);
        // This request turns on the base class's throw-if-no-success flag, which the session-times
        // request on the same service leaves as it is.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.IdAndRangeParam param) {
        return SoapMessageBuilder.buildGetBookableItemsSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetBookableItemsResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        // The action names GetBookableItems and has to match the operation that
        // buildGetBookableItemsSoapMessage writes.
        return "http://clients.galrelor.com/api/0_5/GetBookableItems";
    }
}
