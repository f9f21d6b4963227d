package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.OnlineCapacityCheckResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.OnlineCapacityCheckResponseParser;

/**
 * Checks to see if there's enough open space for online booking for the passed class ID.
 */
public class AsyncOnlineCapacityCheckRequest
		extends SOAPServerRequestAbstract<Integer, OnlineCapacityCheckResponse> {

	/**
	 * Instantiates a new online capacity check request.
	 *
	 * @param classID the class id
	 * @param errorListener the error listener
	 * @param successListener the success listener
	 */
	public AsyncOnlineCapacityCheckRequest(Integer classID, Response.ErrorListener errorListener, Response.Listener<OnlineCapacityCheckResponse> successListener) {
		// The path is relative to the service base; the class ID is passed through as the request
		// value for the SOAP message.
		super("/0_5/DataService.asmx", classID, errorListener, successListener);
	}
	
	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, Integer classID) {
		// The class ID goes into a data-service function call rather than a dedicated
		// class-service method.
		return SoapMessageBuilder.buildDataFunctionOnlineCapacityCheckSoapMessage(gymCredentials, classID);
	}

	@Override
	protected BaseMindBodyResponseParser<OnlineCapacityCheckResponse> getXmlParser() {
		// The parser is a shared single instance, so it must hold no per-response state.
		return OnlineCapacityCheckResponseParser.getParser();
	}

	@Override
	protected String getSoapAction() {
		// This SOAPAction must match the function call built above or the server rejects the
		// envelope.
		return "http://clients.galrelor.com/api/0_5/FunctionDataXml";
	}
}
