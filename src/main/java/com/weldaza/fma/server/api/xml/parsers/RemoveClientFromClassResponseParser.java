/*
 * Parses the result of removing clients from classes as a GetClassesResponse, by reading the
 * Classes list under RemoveClientsFromClassesResult with the class list parser.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClassesResponse;

public class RemoveClientFromClassResponseParser {

	private static final BaseMindBodyResponseParser<GetClassesResponse> instance = new ListResultParser<>("RemoveClientsFromClassesResult", "Classes",
			ClassDataParser.getListParser(), GetClassesResponse::new, GetClassesResponse::setClasses);

	public static BaseMindBodyResponseParser<GetClassesResponse> getParser() {
		return instance;
	}
}
