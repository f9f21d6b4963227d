/*
 * Creates or updates one client record through the client service endpoint. The client, a map of
 * required fields and the email flag travel together in one parameter object. buildSoapMessage
 * turns that object and the gym credentials into the message body, while the parser and SOAP
 * action overrides complete what the base class receives.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddOrUpdateClientResponseParser;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

import java.util.Map;

public class AsyncAddOrUpdateClientRequest extends
		SOAPServerRequestAbstract<SoapMessageBuilder.AddOrUpdateClientParam, AddOrUpdateClientResponse> {


    public AsyncAddOrUpdateClientRequest(Client client,
                                         Map<String, String> requiredFieldsMap, boolean sendEmail, Response.ErrorListener errorListener,
                                         Response.Listener<AddOrUpdateClientResponse> successListener) {
        // requiredFieldsMap is passed through as given. The caller decides which fields it lists.
        super("/0_5/ClientService.asmx", new SoapMessageBuilder.AddOrUpdateClientParam(client,
                requiredFieldsMap, sendEmail), errorListener, successListener);
		setThrowExceptionIfNoSuccess(false);
	}

	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddOrUpdateClientParam param) {
		return SoapMessageBuilder.buildAddOrUpdateClientSoapMessage(gymCredentials, param);
	}

	@Override
	protected BaseMindBodyResponseParser<AddOrUpdateClientResponse> getXmlParser() {
		return AddOrUpdateClientResponseParser.getParser();
	}

	@Override
	protected String getSoapAction() {
		return "http://clients.galrelor.com/api/0_5/AddOrUpdateClients";
	}
}
