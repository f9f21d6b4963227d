/*
 * Shared parser for GetProgramsResult: a ListResultParser that reads the Programs list with
 * ProgramParser and stores it with setPrograms.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetProgramsResponse;

public class GetProgramsResponseParser {

	private static final BaseMindBodyResponseParser<GetProgramsResponse> instance = new ListResultParser<>("GetProgramsResult", "Programs",
			ProgramParser.getListParser(), GetProgramsResponse::new, GetProgramsResponse::setPrograms);

	public static BaseMindBodyResponseParser<GetProgramsResponse> getParser() {
		return instance;
	}
}
