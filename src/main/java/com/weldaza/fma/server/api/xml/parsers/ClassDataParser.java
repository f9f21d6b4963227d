/*
 * Maps the fields of a Class element onto a ClassData: IDs and counts become integers, dates go
 * through parseDate, flags through Boolean.parseBoolean, and the ClassDescription, Staff, Location
 * and Clients children go to their own parsers.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClassData;

import org.xmlpull.v1.XmlPullParser;

public class ClassDataParser extends ElementParser<ClassData> {

	private static ClassDataParser instance = new ClassDataParser();

	/**
	 * Each call builds a fresh list parser around the shared instance;
	 * AddClientsToClassesResponseParser uses it for the Classes list.
	 */
	public static ListXmlDataParser<ClassData> getListParser() {
		return new ListXmlDataParser<ClassData>(instance);
	}

	@Override
	protected String startTag() {
		return "Class";
	}

	@Override
	protected ClassData create() {
		return new ClassData();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, ClassData data) throws Exception {
		switch(tagName) {
			case "ID": data.setId(parseInteger(safeNextText(xml))); return true;
			case "ClassScheduleID": data.setClassScheduleId(parseInteger(safeNextText(xml))); return true;
			case "StartDateTime": data.setStartDateTime(parseDate(safeNextText(xml))); return true;
			case "EndDateTime": data.setEndDateTime(parseDate(safeNextText(xml))); return true;
			// Boolean.parseBoolean is true only for "true" in any letter case, so "True" gives
			// true while "1", an empty string or null give false.
			case "IsCanceled": data.setIsCanceled(Boolean.parseBoolean(safeNextText(xml))); return true;
			case "IsAvailable": data.setIsAvailable(Boolean.parseBoolean(safeNextText(xml))); return true;
			case "IsWaitlistAvailable": data.setIsWaitlistAvailable(Boolean.parseBoolean(safeNextText(xml))); return true;
			case "IsEnrolled": data.setIsEnrolled(Boolean.parseBoolean(safeNextText(xml))); return true;
			case "Active": data.setActive(Boolean.parseBoolean(safeNextText(xml))); return true;
			case "MaxCapacity": data.setMaxCapacity(parseInteger(safeNextText(xml))); return true;
			case "WebCapacity": data.setWebCapacity(parseInteger(safeNextText(xml))); return true;
			case "TotalBooked": data.setTotalBooked(parseInteger(safeNextText(xml))); return true;
			case "WebBooked": data.setWebBooked(parseInteger(safeNextText(xml))); return true;
			case "ClassDescription": data.setClassDescription(ClassDescriptionParser.getParser().parse(xml)); return true;
			case "Staff": data.setStaff(StaffParser.getParser().parse(xml)); return true;
			case "Location": data.setLocation(LocationParser.getParser().parse(xml)); return true;
			case "Action": data.setAction(safeNextText(xml)); return true;
			// Messages are the string children of the Messages element, read the same way as an
			// appointment's messages.
			case "Messages": data.setMessages(parseStringList(xml, "string")); return true;
			// The clients booked into the class are read as a full list, each one by ClientParser.
			case "Clients": data.setClients(ClientParser.getListParser().parse(xml)); return true;
			// Any other tag is refused, for the caller to handle.
			default: return false;
		}
	}
}
