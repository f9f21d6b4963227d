/*
 * SOAP request to the class service for the schedule of one class, by its schedule id, within a
 * date range. The id and range travel as one IdAndRangeParam, and the shared parser fills a
 * GetClassScheduleResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.ClassScheduleParser;

import java.util.Date;

/**
 * Request for the GetClassSchedules SOAP operation: the recurring schedule of a class, by its id, in a date span.
 */
public class AsyncGetClassScheduleRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.IdAndRangeParam, GetClassScheduleResponse> {

    /**
     * The reply is read as a ClassSchedules list under GetClassSchedulesResult, but only the
     * element that ListResultParser.first picks is kept, so the response holds one schedule, not a
     * list.
     */
    private static final BaseMindBodyResponseParser<GetClassScheduleResponse> PARSER = new ListResultParser<>("GetClassSchedulesResult", "ClassSchedules",
            ClassScheduleParser.getListParser(), GetClassScheduleResponse::new, (r, schedules) -> r.setClassSchedule(ListResultParser.first(schedules)));

    public AsyncGetClassScheduleRequest(Integer classScheduleID, Date start, Date end, Response.ErrorListener errorListener, Response.Listener<GetClassScheduleResponse> listener) {
        // classScheduleID fills the id slot of IdAndRangeParam, the same slot that the appointment
        // requests use for a session type id.
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.IdAndRangeParam(classScheduleID, start, end), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.IdAndRangeParam param) {
        return SoapMessageBuilder.buildGetClassScheduleSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetClassScheduleResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        // The action names GetClassSchedules, the plural operation, even though only one schedule
        // is kept.
        return "http://clients.galrelor.com/api/0_5/GetClassSchedules";
    }
}
