package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetPurchasesResponseParser;

import java.util.Date;

/**
 * Request for the GetClientPurchases SOAP operation; the class name differs from the operation
 * name it calls.
 */
public class AsyncGetPurchasesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetPurchasesParam, GetPurchasesResponse> {

    /**
     * Call GetClientPurchases to get the purchases of the given client within a date range
     * @param clientId - User's ID
     * @param startDate - Start date for the Purchases
     * @param endDate - End date for the Purchases
     */
    public AsyncGetPurchasesRequest(String clientId, Date startDate, Date endDate, Response.ErrorListener errorListener, Response.Listener<GetPurchasesResponse> listener) {
        // startDate is the start of the range and endDate its end; no throw-on-failure setting
        // is made.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetPurchasesParam(clientId, startDate, endDate), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetPurchasesParam param) {
        return SoapMessageBuilder.buildGetPurchasesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetPurchasesResponse> getXmlParser() {
        return GetPurchasesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The action is GetClientPurchases, not GetPurchases, even though the class and parameter
        // use the shorter name.
        return "http://clients.galrelor.com/api/0_5/GetClientPurchases";
    }

}
