/*
 * Asks the appointment service for the online session types of the programs whose ids arrive as
 * one comma-separated string. The string itself is the request parameter and is split only when
 * the builder writes the ProgramIDs list. One static parser reads the SessionTypes list under
 * GetSessionTypesResult into a GetSessionTypesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.ListXmlDataParser;
import com.weldaza.fma.server.api.xml.parsers.SessionTypeParser;

/**
 * Request for the GetSessionTypes SOAP operation: the session types of programs (comma-separated ids).
 */
public class AsyncGetSessionTypesRequest extends SOAPServerRequestAbstract<String, GetSessionTypesResponse> {

    /**
     * Wraps SessionTypeParser's single-item parser in a ListXmlDataParser to read the list, where
     * the other list requests take a ready-made list parser; it is shared by all instances.
     */
    private static final BaseMindBodyResponseParser<GetSessionTypesResponse> PARSER = new ListResultParser<>("GetSessionTypesResult", "SessionTypes",
            new ListXmlDataParser<>(SessionTypeParser.getParser()), GetSessionTypesResponse::new, GetSessionTypesResponse::setSessionTypes);

    public AsyncGetSessionTypesRequest(String programIDs, Response.ErrorListener errorListener, Response.Listener<GetSessionTypesResponse> listener) {
        // Example: "4, 9" becomes two int elements, 4 and 9, after trimming; null or an empty
        // string sends no ProgramIDs element.
        super("/0_5/AppointmentService.asmx", programIDs, errorListener, listener);
        // Like the sites and required-fields requests, this turns on setThrowExceptionIfNoSuccess.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, String programIDs) {
        return SoapMessageBuilder.buildGetSessionTypesSoapMessage(creds, programIDs);
    }

    @Override
    protected BaseMindBodyResponseParser<GetSessionTypesResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetSessionTypes";
    }
}
