/*
 * Shared parser for GetClientVisitsResult: reads the Visits list with VisitParser and stores it
 * with setVisits.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetVisitsResponse;

public class GetVisitsResponseParser {

	private static final BaseMindBodyResponseParser<GetVisitsResponse> instance = new ListResultParser<>("GetClientVisitsResult", "Visits",
			VisitParser.getListParser(), GetVisitsResponse::new, GetVisitsResponse::setVisits);

	public static BaseMindBodyResponseParser<GetVisitsResponse> getParser() {
		return instance;
	}
}
