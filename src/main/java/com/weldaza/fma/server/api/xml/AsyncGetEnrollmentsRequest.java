/*
 * Sends a SOAP call to the class service for enrollments from a given date onward, filtered by one
 * program ID. The constructor wraps the date and the program ID in a parameter object. The builder
 * turns that object into the message body, and the parser produces the response handed to the
 * success listener.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetEnrollmentsResponseParser;

import java.util.Date;

public class AsyncGetEnrollmentsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {

    /**
     * Call GetEnrollments to get enrollments starting from a given date
     *
     * @param classDate - The starting date to reference.
     * @param programID - The program ID to filter on.
     * @param listener
     */
    public AsyncGetEnrollmentsRequest(Date classDate, String programID, Response.ErrorListener errorListener, Response.Listener<GetEnrollmentsResponse> listener) {
        // The program ID is passed as a String, not a number, so its format is left to the message
        // builder.
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.GetEnrollmentsParam(classDate, programID), errorListener, listener);
        // True means a reply without success status is treated as a failure instead of an empty
        // result.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetEnrollmentsParam param) {
        return SoapMessageBuilder.buildGetEnrollmentsSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetEnrollmentsResponse> getXmlParser() {
        return GetEnrollmentsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetEnrollments";
    }
}
