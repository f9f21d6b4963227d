/*
 * SOAP request to the data service that gets the site's liability release settings by running a
 * data function instead of a named operation. It takes no input and sets the throw-if-no-success
 * flag.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetLiabilityInfoResponseParser;

/**
 * Fetches the site's liability release settings through a data function of the data service.
 */
public class AsyncGetLiabilityInfoSQLRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetLiabilityInfoResponse> {

    public AsyncGetLiabilityInfoSQLRequest(Response.ErrorListener errorListener, Response.Listener<GetLiabilityInfoResponse> listener) {
        super("/0_5/DataService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        // The body comes from buildLiabilityInfoFunction, and only the credentials are needed.
        return SoapMessageBuilder.buildLiabilityInfoFunction(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetLiabilityInfoResponse> getXmlParser() {
        return GetLiabilityInfoResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The action is the data service's FunctionDataXml, not an operation named after
        // liability, so it has to pair with the function message built above.
        return "http://clients.galrelor.com/api/0_5/FunctionDataXml";
    }
}
