/*
 * Sends a SOAP call to the client service that returns one client's account balances, delivering
 * the parsed result to the given listeners. The constructor wraps the client ID in a parameter
 * object and hands it to the superclass with the service path and both listeners. The three
 * overrides then supply what the superclass asks for: the message body, the SOAP action and the
 * response parser.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientAccountBalancesResponseParser;

public class AsyncGetClientAccountBalancesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientAccountBalancesParam, GetClientAccountBalancesResponse> {

    /**
     * Call GetClientAccountBalancesRequest to get an array of the Client's account balances
     * @param clientID - The ID of the Client whose account balances you want to review.
     * @param listener
     */
    public AsyncGetClientAccountBalancesRequest(String clientID, Response.ErrorListener errorListener, Response.Listener<GetClientAccountBalancesResponse> listener) {
        // The parameter object's type matches the param argument of buildSoapMessage below. Unlike
        // several sibling requests, no throw-on-failure setting is made here.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.GetClientAccountBalancesParam(clientID), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetClientAccountBalancesParam param) {
        return SoapMessageBuilder.buildGetClientAccountBalancesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientAccountBalancesResponse> getXmlParser() {
        // The returned parser must produce GetClientAccountBalancesResponse, the type the listener
        // expects.
        return GetClientAccountBalancesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClientAccountBalances";
    }

}
