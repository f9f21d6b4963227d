/*
 * Sends SendUserNewPassword to the client service with the email as UserEmail. The reply is read
 * with an inline parser that needs only its root tag and a response factory.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

/**
 * Asks the service to mail a new password to the client with the given email; an unknown email
 * comes back as a response without success.
 */
public class AsyncSendNewPasswordRequest extends SOAPServerRequestAbstract<String, BaseMindBodyResponse> {

    /**
     * An anonymous subclass of the base parser, built once and shared. getBaseTag names the
     * element the parse starts from, and createResponse returns a new response on each call.
     */
    private static final BaseMindBodyResponseParser<BaseMindBodyResponse> PARSER =
            new BaseMindBodyResponseParser<BaseMindBodyResponse>() {
                @Override
                public String getBaseTag() {
                    return "SendUserNewPasswordResult";
                }

                @Override
                protected BaseMindBodyResponse createResponse() {
                    return new BaseMindBodyResponse();
                }
            };

    public AsyncSendNewPasswordRequest(String email, Response.ErrorListener errorListener, Response.Listener<BaseMindBodyResponse> listener) {
        // Does not call setThrowExceptionIfNoSuccess, unlike the remove-waitlist and sites
        // requests, so it runs with the base class's default for that setting.
        super("/0_5/ClientService.asmx", email, errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, String email) {
        // The email is escaped as element text, so a character such as & is sent as &amp;.
        return SoapMessageBuilder.buildSendUserNewPasswordSoapMessage(creds, email);
    }

    @Override
    protected BaseMindBodyResponseParser<BaseMindBodyResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/SendUserNewPassword";
    }
}
