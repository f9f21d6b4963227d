/*
 * Calls the WaitlistEntries data function through the FunctionDataXml operation of the data
 * service, passing the client id as the function's ClientID parameter. A static ListResultParser
 * reads the Results list under FunctionDataXmlResult with WaitlistEntryParser's list parser and
 * stores it on a new GetWaitlistEntriesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.WaitlistEntryParser;

/**
 * Fetches the client's waitlist entries through a data function of the data service.
 */
public class AsyncGetWaitlistEntriesSQLRequest extends SOAPServerRequestAbstract<String, GetWaitlistEntriesResponse> {

    private static final BaseMindBodyResponseParser<GetWaitlistEntriesResponse> PARSER = new ListResultParser<>("FunctionDataXmlResult", "Results",
            WaitlistEntryParser.getListParser(), GetWaitlistEntriesResponse::new, GetWaitlistEntriesResponse::setWaitlistEntries);

    public AsyncGetWaitlistEntriesSQLRequest(String clientID, Response.ErrorListener errorListener, Response.Listener<GetWaitlistEntriesResponse> listener) {
        // The client id string is the whole request parameter. A null id still sends the ClientID
        // parameter, with an empty ParamValue.
        super("/0_5/DataService.asmx", clientID, errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, String param) {
        return SoapMessageBuilder.buildWaitlistEntriesFunction(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetWaitlistEntriesResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        // This is the generic FunctionDataXml action; the function name inside the body picks
        // which data comes back.
        return "http://clients.galrelor.com/api/0_5/FunctionDataXml";
    }
}
