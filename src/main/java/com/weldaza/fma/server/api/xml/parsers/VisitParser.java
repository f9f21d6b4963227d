/*
 * Builds a Visit from a Visit element, reading ids, name, times and flags from child tags. The
 * nested Staff and Location elements go to the shared parsers of those types. Lists of visits come
 * from getListParser.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Visit;

import org.xmlpull.v1.XmlPullParser;

public class VisitParser extends ElementParser<Visit> {

	private static VisitParser instance = new VisitParser();

	public static ListXmlDataParser<Visit> getListParser() {
		return new ListXmlDataParser<Visit>(instance);
	}

	@Override
	protected String startTag() {
		return "Visit";
	}

	@Override
	protected Visit create() {
		return new Visit();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Visit visit) throws Exception {
		switch(tagName) {
			case "ID": visit.setId(parseLong(safeNextText(xml))); return true;
			case "ClassID": visit.setClassID(parseInteger(safeNextText(xml))); return true;
			case "AppointmentID": visit.setAppointmentID(parseInteger(safeNextText(xml))); return true;
			case "Name": visit.setName(safeNextText(xml)); return true;
			case "StartDateTime": visit.setStartDateTime(parseDate(safeNextText(xml))); return true;
			case "EndDateTime": visit.setEndDateTime(parseDate(safeNextText(xml))); return true;
			// Hands the nested Staff element, still positioned at its start tag, to StaffParser's
			// shared instance; LocationParser does the same for Location on the next case.
			case "Staff": visit.setStaff(StaffParser.getParser().parse(xml)); return true;
			case "Location": visit.setLocation(LocationParser.getParser().parse(xml)); return true;
			case "SignedIn": visit.setSignedIn(parseBoolean(safeNextText(xml))); return true;
			// LateCancelled uses Boolean.parseBoolean, which is true only for the text "true" in
			// any letter case. SignedIn goes through the base class's parseBoolean instead.
			case "LateCancelled": visit.setLateCancelled(Boolean.parseBoolean(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
