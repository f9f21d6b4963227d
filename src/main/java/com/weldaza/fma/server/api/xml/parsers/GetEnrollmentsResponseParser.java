/*
 * Shared parser for GetEnrollmentsResult. It reads the Enrollments list with ClassScheduleParser,
 * so each enrollment is a ClassSchedule element, and stores it with setEnrollments.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetEnrollmentsResponse;

public class GetEnrollmentsResponseParser {

	private static final BaseMindBodyResponseParser<GetEnrollmentsResponse> instance = new ListResultParser<>("GetEnrollmentsResult", "Enrollments",
			ClassScheduleParser.getListParser(), GetEnrollmentsResponse::new, GetEnrollmentsResponse::setEnrollments);

	public static BaseMindBodyResponseParser<GetEnrollmentsResponse> getParser() {
		return instance;
	}
}
