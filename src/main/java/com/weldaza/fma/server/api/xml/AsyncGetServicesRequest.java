package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetServicesResponseParser;

/**
 * Request for the GetServices SOAP operation on the sale service: the services sold online that pay
 * for a program (of a class or an enrollment) or a session type (of an appointment), or all of them
 * when both are null.
 */
public class AsyncGetServicesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetServicesParam, GetServicesResponse> {

    /**
     * Either id may be null, and a null id leaves its list out, so both null ask for every
     * service. SellOnline is always sent as true, and no caller can turn it off.
     */
    public AsyncGetServicesRequest(Integer programID, Integer sessionTypeID, Response.ErrorListener errorListener,
                                   Response.Listener<GetServicesResponse> listener) {
        super("/0_5/SaleService.asmx", new SoapMessageBuilder.GetServicesParam(programID, sessionTypeID), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetServicesParam param) {
        return SoapMessageBuilder.buildGetServicesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetServicesResponse> getXmlParser() {
        return GetServicesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // Kept in step with the GetServices body element and the SaleService path given to super.
        return "http://clients.galrelor.com/api/0_5/GetServices";
    }
}
