/*
 * Shared parser for GetClientServicesResult: a ListResultParser that reads the ClientServices list
 * with ClientServiceParser and stores it with setClientServices.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClientServicesResponse;

public class GetClientServicesResponseParser {

	private static final BaseMindBodyResponseParser<GetClientServicesResponse> instance = new ListResultParser<>("GetClientServicesResult",
			"ClientServices", ClientServiceParser.getListParser(), GetClientServicesResponse::new, GetClientServicesResponse::setClientServices);

	public static BaseMindBodyResponseParser<GetClientServicesResponse> getParser() {
		return instance;
	}
}
