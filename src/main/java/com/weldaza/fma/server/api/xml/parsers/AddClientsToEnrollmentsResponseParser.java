/*
 * Supplies one shared parser for AddClientsToEnrollmentsResult, given only the result tag and a
 * response factory, with no list tag, item parser or setter, unlike its sibling parsers.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;

public class AddClientsToEnrollmentsResponseParser {

	private static final BaseMindBodyResponseParser<AddClientsToEnrollmentsResponse> instance =
			new ListResultParser<>("AddClientsToEnrollmentsResult", AddClientsToEnrollmentsResponse::new);

	public static BaseMindBodyResponseParser<AddClientsToEnrollmentsResponse> getParser() {
		return instance;
	}
}
