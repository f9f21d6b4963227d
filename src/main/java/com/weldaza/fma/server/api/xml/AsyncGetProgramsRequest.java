/*
 * Sends a SOAP call to the site service for the list of programs, optionally limited to online
 * ones. The constructor wraps the flag in a parameter object. The overrides build the message from
 * it, give the GetPrograms action and return the matching parser.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetProgramsResponseParser;

public class AsyncGetProgramsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetProgramsParam, GetProgramsResponse> {

    /**
     * @param onlineOnly - Set to true if you only want Online programs.
     * @param listener
     */
    public AsyncGetProgramsRequest(boolean onlineOnly, Response.ErrorListener errorListener, Response.Listener<GetProgramsResponse> listener) {
        // The onlineOnly flag is the only filter. No throw-on-failure setting is made, unlike the
        // sibling requests that set it explicitly.
        super("/0_5/SiteService.asmx", new SoapMessageBuilder.GetProgramsParam(onlineOnly), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetProgramsParam param) {
        return SoapMessageBuilder.buildGetProgramsSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetProgramsResponse> getXmlParser() {
        return GetProgramsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetPrograms";
    }

}
