/*
 * Supplies one shared parser for AddOrUpdateAppointmentsResult that reads the Appointments list
 * with AppointmentParser, then stores one appointment, picked by ListResultParser.first, instead
 * of the whole list.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;

public class AddOrUpdateAppointmentsResponseParser {

	private static final BaseMindBodyResponseParser<AddOrUpdateAppointmentsResponse> instance = new ListResultParser<>("AddOrUpdateAppointmentsResult", "Appointments",
			AppointmentParser.getListParser(), AddOrUpdateAppointmentsResponse::new, (r, items) -> r.setAppointment(ListResultParser.first(items)));

	public static BaseMindBodyResponseParser<AddOrUpdateAppointmentsResponse> getParser() {
		return instance;
	}
}
