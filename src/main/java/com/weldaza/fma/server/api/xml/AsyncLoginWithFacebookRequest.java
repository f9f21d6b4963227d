/*
 * Looks up the client linked to an external login user ID through the data service's generic
 * function call. The raw ID string itself is the request parameter, with no wrapper object. The
 * builder combines it with the credentials, and the dedicated parser reads the reply into a
 * ClientFacebookIDResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.ClientFacebookIDResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.ClientFacebookIDResponseParser;

/**
 * String is used as the param type, so buildSoapMessage receives the user ID exactly as the caller
 * passed it.
 */
public class AsyncLoginWithFacebookRequest extends SOAPServerRequestAbstract<String, ClientFacebookIDResponse> {

    /**
     * Call LoginWithFacebookRequest to retrieve the client associated with the facebook ID.
     * @param facebookUsrID - facebook user ID
     * @param listener
     */
    public AsyncLoginWithFacebookRequest(String facebookUsrID, Response.ErrorListener errorListener, Response.Listener<ClientFacebookIDResponse> listener) {
        super("/0_5/DataService.asmx", facebookUsrID, errorListener, listener);
        // False keeps an unsuccessful lookup from raising an exception.
        this.setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, String param) {
        return SoapMessageBuilder.buildClientFacebookIDFunction(creds, param);
    }

    /**
     * The return type is narrowed to the concrete parser class, which the override allows because
     * it is covariant.
     */
    @Override
    protected ClientFacebookIDResponseParser getXmlParser() {
        return ClientFacebookIDResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // Shares the function action with the name-matching request. The builder's function call
        // decides what runs on the server.
        return "http://clients.galrelor.com/api/0_5/FunctionDataXml";
    }
}
