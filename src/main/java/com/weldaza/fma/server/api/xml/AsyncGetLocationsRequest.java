/*
 * Sends a SOAP call to the site service for the site's locations. The request takes no input of
 * its own: it uses a shared empty parameter. The message is built from the credentials alone, and
 * the parser yields the locations response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetLocationsResponseParser;

public class AsyncGetLocationsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetLocationsResponse> {

    public AsyncGetLocationsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationsResponse> listener) {
        // NullParam.instance() fills the generic param slot, so the superclass still receives a
        // parameter object.
        super("/0_5/SiteService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
        // Explicitly false, so an unsuccessful reply is not turned into an exception.
        this.setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        // The param argument is ignored, because the location query needs only the credentials.
        return SoapMessageBuilder.buildGetLocationsSoapMessage(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetLocationsResponse> getXmlParser() {
        return GetLocationsResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetLocations";
    }

}
