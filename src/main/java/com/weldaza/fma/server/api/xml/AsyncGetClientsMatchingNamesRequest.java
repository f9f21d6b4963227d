package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientsMatchingNamesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClientsMatchingNamesResponseParser;

/**
 * Request that searches clients by first and last name through the data service rather than the
 * client service.
 */
public class AsyncGetClientsMatchingNamesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientsMatchingNamesParam, GetClientsMatchingNamesResponse> {

    /**
     * Calls the ClientsMatchingName method for a MindBody client with the given first and last names.
     *
     * @param firstName : First name of the Client
     * @param lastName : Last name of the Client
     * @param listener : ClientsMatchingNames Response Listener
     */
    public AsyncGetClientsMatchingNamesRequest(String firstName, String lastName,Response.ErrorListener errorListener, Response.Listener<GetClientsMatchingNamesResponse> listener) {
        // Goes to DataService.asmx, which matches the FunctionDataXml action below.
        super("/0_5/DataService.asmx",
                new SoapMessageBuilder.GetClientsMatchingNamesParam(firstName, lastName),
                errorListener, listener);
        // A response that does not report success is thrown as an error rather than delivered to
        // the listener.
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetClientsMatchingNamesParam param) {
        return SoapMessageBuilder.buildGetClientsMatchingNames(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientsMatchingNamesResponse> getXmlParser() {
        return GetClientsMatchingNamesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        // The same FunctionDataXml action is used by the Facebook login request; the message body
        // decides which function runs.
        return "http://clients.galrelor.com/api/0_5/FunctionDataXml";
    }
}
