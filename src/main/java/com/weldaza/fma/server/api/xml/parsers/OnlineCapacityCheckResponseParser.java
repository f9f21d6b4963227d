/*
 * Shared parser for a FunctionDataXmlResult response. It reads the Results rows with
 * OnlineCapacityCheckParser and keeps only the first row, or null when there are none.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.OnlineCapacityCheckResponse;

public class OnlineCapacityCheckResponseParser {

	private static final BaseMindBodyResponseParser<OnlineCapacityCheckResponse> instance = new ListResultParser<>("FunctionDataXmlResult", "Results",
			OnlineCapacityCheckParser.getListParser(), OnlineCapacityCheckResponse::new, (r, rows) -> r.setResponse(ListResultParser.first(rows)));

	public static BaseMindBodyResponseParser<OnlineCapacityCheckResponse> getParser() {
		return instance;
	}
}
