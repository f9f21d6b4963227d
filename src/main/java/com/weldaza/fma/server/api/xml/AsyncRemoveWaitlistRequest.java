/*
 * Sends RemoveFromWaitlist to the class service with the entry id as the only field. The reply is
 * read with a parser that has no list to fill.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;

/**
 * Takes the client off a class's waitlist, by the entry's id; a refusal comes to the error listener.
 */
public class AsyncRemoveWaitlistRequest extends SOAPServerRequestAbstract<String, BaseMindBodyResponse> {

    /**
     * This two-argument ListResultParser takes only the result tag and the response factory, so
     * the parsed response is a bare base response with no list set; it is shared by all instances.
     */
    private static final BaseMindBodyResponseParser<BaseMindBodyResponse> PARSER = new ListResultParser<>("RemoveFromWaitlistResult", BaseMindBodyResponse::new);

    public AsyncRemoveWaitlistRequest(String waitlistID, Response.ErrorListener errorListener, Response.Listener<BaseMindBodyResponse> listener) {
        // The id is a string. The builder trims it and writes it as the one int of
        // WaitlistEntryIDs, so " 42 " is sent as 42, and a null id sends no WaitlistEntryIDs
        // element.
        super("/0_5/ClassService.asmx", waitlistID, errorListener, listener);
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, String param) {
        return SoapMessageBuilder.buildRemoveFromWaitlistSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<BaseMindBodyResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/RemoveFromWaitlist";
    }
}
