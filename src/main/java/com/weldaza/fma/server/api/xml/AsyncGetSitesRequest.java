/*
 * Sends the GetSites operation to the site service with only the source credentials in the body,
 * since the NullParam instance carries no data. The reply is read with GetSitesResponseParser.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetSitesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetSitesResponseParser;

/**
 * Request for the GetSites SOAP operation on the site service: the settings of the studio's site.
 */
public class AsyncGetSitesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetSitesResponse> {

    public AsyncGetSitesRequest(Response.ErrorListener errorListener, Response.Listener<GetSitesResponse> listener) {
        super("/0_5/SiteService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
        // Turns on the base class's throw-if-no-success setting.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        // The param is ignored. The site id in SourceCredentials, taken from creds, is the only
        // input the message carries, and it is left out when creds or its site id is null.
        return SoapMessageBuilder.buildGetSitesSoapMessage(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetSitesResponse> getXmlParser() {
        return GetSitesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetSites";
    }
}
