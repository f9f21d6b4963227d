/*
 * Shared parser for GetServicesResult: a ListResultParser that reads the Services list with
 * ServiceParser and stores it with setServices.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetServicesResponse;

public class GetServicesResponseParser {

	private static final BaseMindBodyResponseParser<GetServicesResponse> instance = new ListResultParser<>("GetServicesResult",
			"Services", ServiceParser.getListParser(), GetServicesResponse::new, GetServicesResponse::setServices);

	public static BaseMindBodyResponseParser<GetServicesResponse> getParser() {
		return instance;
	}
}
