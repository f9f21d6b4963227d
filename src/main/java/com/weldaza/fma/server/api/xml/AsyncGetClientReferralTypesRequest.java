/*
 * SOAP request to the client service for the "referred by" answers the site offers; it takes no
 * input, so it carries the shared NullParam. The reply is parsed by
 * GetClientReferralTypesResponseParser.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientReferralTypesResponseParser;

/**
 * Fetches the "referred by" answers the site offers.
 */
public class AsyncGetClientReferralTypesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetClientReferralTypesResponse> {

    public AsyncGetClientReferralTypesRequest(Response.ErrorListener errorListener, Response.Listener<GetClientReferralTypesResponse> listener) {
        super("/0_5/ClientService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
        // This request turns on the base class's throw-if-no-success flag, which the accepted card
        // type request does not.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        // The message builder takes only the credentials, so the NullParam argument is ignored.
        return SoapMessageBuilder.buildGetClientReferralTypesSoapMessage(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientReferralTypesResponse> getXmlParser() {
        return GetClientReferralTypesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The action names GetClientReferralTypes and has to match the operation that
        // buildGetClientReferralTypesSoapMessage writes.
        return "http://clients.galrelor.com/api/0_5/GetClientReferralTypes";
    }
}
