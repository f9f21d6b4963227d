/*
 * Sends a SOAP call to the client service that fetches clients. A single flag chooses whether
 * stored card details are returned. The overrides build the message from that flag, name the
 * action and supply the parser.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientsResponseParser;

public class AsyncGetClientsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientsParam, GetClientsResponse> {

    public AsyncGetClientsRequest(boolean returnStoredCCInfo, Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener) {
        // The flag is the only input. No client ID or search text is given to this request.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetClientsParam(returnStoredCCInfo), errorListener, listener);
        // Set to true, like the class and enrollment requests, so a reply that does not report
        // success goes down the superclass's failure path.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetClientsParam param) {
        return SoapMessageBuilder.buildGetClientsSoapMessage(creds, param);
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClients";
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientsResponse> getXmlParser() {
        return GetClientsResponseParser.getParser();
    }

}
