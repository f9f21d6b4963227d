/*
 * Sends the GetRequiredClientFields operation to the client service with a body that holds only
 * the source credentials, and reads the reply with GetRequiredClientFieldsResponseParser. The
 * NullParam singleton is passed as the request parameter because the operation takes no fields.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetRequiredClientFieldsResponseParser;

/**
 * Fetches the names of the client fields the site requires.
 */
public class AsyncGetRequiredClientFieldsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetRequiredClientFieldsResponse> {

    public AsyncGetRequiredClientFieldsRequest(Response.ErrorListener errorListener, Response.Listener<GetRequiredClientFieldsResponse> listener) {
        // Only the service path is given here; the base class also gets the shared NullParam
        // instance and both listeners, handed up unchanged.
        super("/0_5/ClientService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
        // Turns on the base class's throw-if-no-success setting, as the session-types, sites and
        // remove-waitlist requests do, while the new-password request leaves it at its default.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        // The param is ignored: the builder writes an operation element with nothing after the
        // SourceCredentials.
        return SoapMessageBuilder.buildGetRequiredClientFieldsSoapMessage(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetRequiredClientFieldsResponse> getXmlParser() {
        return GetRequiredClientFieldsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // Names the same operation as the body element that the builder writes,
        // GetRequiredClientFields.
        return "http://clients.galrelor.com/api/0_5/GetRequiredClientFields";
    }
}
