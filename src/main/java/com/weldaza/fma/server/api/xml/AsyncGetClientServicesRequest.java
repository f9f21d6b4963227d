/*
 * Sends a SOAP call to the client service that lists a client's services, filtered by a date
 * range, program IDs, session IDs and an active-only flag. The constructor packs all six filters
 * into one parameter object. The overrides turn that object into the message body, name the SOAP
 * action and pick the parser that yields the response type the listener receives.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientServicesResponseParser;

import java.util.Date;

public class AsyncGetClientServicesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientServicesParam, GetClientServicesResponse> {


    /**
     * All six values pass through in the order shown, arrays included, with no null or empty check
     * here. Whatever the builder does with a null array decides the request.
     */
    public AsyncGetClientServicesRequest(String clientID, Date startDate, Date endDate, int[] programID, int[] sessionIDs, boolean activeOnly, Response.ErrorListener errorListener, Response.Listener<GetClientServicesResponse> listener) {
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetClientServicesParam(clientID, startDate, endDate, programID, sessionIDs, activeOnly), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetClientServicesParam param) {
        return SoapMessageBuilder.buildGetClientServicesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientServicesResponse> getXmlParser() {
        return GetClientServicesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClientServices";
    }

}
