/*
 * SOAP request to the sale service for the card types the studio accepts. The three overrides
 * supply what the base request needs: a message body built from the gym credentials, the parser
 * for the XML reply, and the SOAPAction value.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetAcceptedCardTypeResponseParser;

/**
 * Request for the GetAcceptedCardType SOAP operation on the sale service: the card types the
 * studio takes.
 */
public class AsyncGetAcceptedCardTypeRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.NullParam, GetAcceptedCardTypeResponse> {

    public AsyncGetAcceptedCardTypeRequest(Response.ErrorListener errorListener, Response.Listener<GetAcceptedCardTypeResponse> listener) {
        // The operation takes no input, so the shared NullParam instance is passed, and
        // buildSoapMessage ignores it.
        super("/0_5/SaleService.asmx", SoapMessageBuilder.NullParam.instance(), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.NullParam param) {
        return SoapMessageBuilder.buildGetAcceptedCardTypeSoapMessage(creds);
    }

    @Override
    protected BaseMindBodyResponseParser<GetAcceptedCardTypeResponse> getXmlParser() {
        // The parser comes from GetAcceptedCardTypeResponseParser.getParser instead of being held
        // in a field of this class.
        return GetAcceptedCardTypeResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The action names GetAcceptedCardType and has to match the operation that
        // buildGetAcceptedCardTypeSoapMessage writes.
        return "http://clients.galrelor.com/api/0_5/GetAcceptedCardType";
    }
}
