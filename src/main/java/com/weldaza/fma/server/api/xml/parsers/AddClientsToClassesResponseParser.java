/*
 * Supplies one shared parser for AddClientsToClassesResult, built from the result tag, the Classes
 * list tag, the class list parser, a response factory and the list setter.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddClientsToClassesResponse;

public class AddClientsToClassesResponseParser {

	private static final BaseMindBodyResponseParser<AddClientsToClassesResponse> instance = new ListResultParser<>("AddClientsToClassesResult", "Classes",
			ClassDataParser.getListParser(), AddClientsToClassesResponse::new, AddClientsToClassesResponse::setClasses);

	public static BaseMindBodyResponseParser<AddClientsToClassesResponse> getParser() {
		return instance;
	}
}
