/*
 * Maps the fields of an Appointment element onto an Appointment: text fields are kept as strings,
 * the ID, dates and flags are converted by the inherited helpers, and nested Program, SessionType,
 * Location, Staff and Client elements are handed to their own parsers, which read each of those
 * subtrees.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Appointment;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AppointmentParser extends ElementParser<Appointment> {

	private static AppointmentParser instance = new AppointmentParser();

	/**
	 * Each call wraps the one shared element parser in a fresh list parser.
	 */
	public static ListXmlDataParser<Appointment> getListParser() {
		return new ListXmlDataParser<Appointment>(instance);
	}

	@Override
	protected String startTag() {
		return "Appointment";
	}

	/** Its messages start empty: the response reads the first one when there is one. */
	@Override
	protected Appointment create() {
		Appointment appointment = new Appointment();
		appointment.setMessages(new ArrayList<String>());
		return appointment;
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Appointment appointment) throws Exception {
		switch(tagName) {
			case "Action": appointment.setAction(safeNextText(xml)); return true;
			case "ID": appointment.setAppointmentID(parseLong(safeNextText(xml))); return true;
			case "Status": appointment.setStatus(safeNextText(xml)); return true;
			case "StartDateTime": appointment.setStartDateTime(parseDate(safeNextText(xml))); return true;
			case "EndDateTime": appointment.setEndDateTime(parseDate(safeNextText(xml))); return true;
			case "Notes": appointment.setNotes(safeNextText(xml)); return true;
			case "StaffRequested": appointment.setStaffRequested(parseBoolean(safeNextText(xml))); return true;
			case "FirstAppointment": appointment.setFirstAppointment(parseBoolean(safeNextText(xml))); return true;
			case "Program": appointment.setProgram(ProgramParser.getParser().parse(xml)); return true;
			case "SessionType": appointment.setSessionType(SessionTypeParser.getParser().parse(xml)); return true;
			case "Location": appointment.setLocation(LocationParser.getParser().parse(xml)); return true;
			case "Staff": appointment.setStaff(StaffParser.getParser().parse(xml)); return true;
			case "Client": appointment.setClient(ClientParser.getParser().parse(xml)); return true;
			// A Messages element replaces the empty list from create with its string children;
			// with no Messages element the empty list stays.
			case "Messages": appointment.setMessages(parseStringList(xml, "string")); return true;
			// Returning false for any other tag leaves it to the caller instead of consuming it.
			default: return false;
		}
	}
}
