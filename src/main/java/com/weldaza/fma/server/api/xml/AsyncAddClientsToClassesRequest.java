/*
 * Adds clients to the classes given by their ids through the class service endpoint, with waitlist
 * and email flags. The constructor packs the ids and both flags into one parameter object. The
 * three overrides then supply what the base class needs: the message body built from gym
 * credentials and that parameter, the response parser, and the SOAP action name.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddClientsToClassesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

public class AsyncAddClientsToClassesRequest extends
        SOAPServerRequestAbstract<SoapMessageBuilder.AddClientsToClassesParam, AddClientsToClassesResponse> {

    public AsyncAddClientsToClassesRequest(Integer[] classIds, boolean isWaitList, boolean sendEmail,
                                           Response.ErrorListener errorListener,
                                           Response.Listener<AddClientsToClassesResponse> successListener) {
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.AddClientsToClassesParam(classIds,
                isWaitList, sendEmail), errorListener, successListener);
        // Called after super so the flag is set on the fully constructed request. False turns off
        // throwing when a reply reports no success.
        super.setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddClientsToClassesParam param) {
        return SoapMessageBuilder.buildAddClientsToClassesSoapMessage(gymCredentials, param);
    }

    @Override
    protected BaseMindBodyResponseParser<AddClientsToClassesResponse> getXmlParser() {
        return AddClientsToClassesResponseParser.getParser();
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/AddClientsToClasses";
    }





}
