/*
 * SOAP request to the sale service for the promotions a promo code gives a client. The client id
 * and code travel as one GetPromoForClientWithPromoCodeParam, which buildSoapMessage hands to the
 * message builder. GetPromoForClientWithPromoCodeResponseParser reads the reply.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetPromoForClientWithPromoCodeResponseParser;

/**
 * Request for the GetPromoForClientWithPromoCode SOAP operation on the sale service: the
 * promotions a code gives the client.
 */
public class AsyncGetPromoForClientWithPromoCodeRequest extends
        SOAPServerRequestAbstract<SoapMessageBuilder.GetPromoForClientWithPromoCodeParam, GetPromoForClientWithPromoCodeResponse> {

    public AsyncGetPromoForClientWithPromoCodeRequest(String clientID, String promoCode, Response.ErrorListener errorListener,
                                                      Response.Listener<GetPromoForClientWithPromoCodeResponse> listener) {
        // Both values are kept in the parameter object until the message is built, so the body
        // uses them exactly as passed.
        super("/0_5/SaleService.asmx", new SoapMessageBuilder.GetPromoForClientWithPromoCodeParam(clientID, promoCode),
                errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetPromoForClientWithPromoCodeParam param) {
        return SoapMessageBuilder.buildGetPromoForClientWithPromoCodeSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetPromoForClientWithPromoCodeResponse> getXmlParser() {
        // This parser is fetched from its class on each call and is not held in a static field
        // here.
        return GetPromoForClientWithPromoCodeResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The action names GetPromoForClientWithPromoCode and has to match the operation that the
        // message builder writes into the body.
        return "http://clients.galrelor.com/api/0_5/GetPromoForClientWithPromoCode";
    }
}
