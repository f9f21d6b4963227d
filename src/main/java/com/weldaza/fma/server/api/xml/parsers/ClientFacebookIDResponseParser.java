/*
 * Shared parser for a FunctionDataXmlResult response into a ClientFacebookIDResponse. It adds no
 * element handling of its own, so only what BaseMindBodyResponseParser reads gets filled.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClientFacebookIDResponse;

public class ClientFacebookIDResponseParser extends BaseMindBodyResponseParser<ClientFacebookIDResponse> {

	private static ClientFacebookIDResponseParser instance = new ClientFacebookIDResponseParser();

	public static ClientFacebookIDResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "FunctionDataXmlResult";
	}

	@Override
	protected ClientFacebookIDResponse createResponse() {
		return new ClientFacebookIDResponse();
	}
}
