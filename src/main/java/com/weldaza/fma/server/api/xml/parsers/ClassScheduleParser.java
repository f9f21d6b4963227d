/*
 * Reads one ClassSchedule element into a ClassSchedule object as an ElementParser subclass. The
 * inherited parse checks the ClassSchedule start tag, creates the object and hands each child to
 * parseField. It skips any child for which parseField returns false.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClassSchedule;

import org.xmlpull.v1.XmlPullParser;

public class ClassScheduleParser extends ElementParser<ClassSchedule> {

	private static ClassScheduleParser instance = new ClassScheduleParser();

	/**
	 * Each call wraps the shared instance in a new list parser, which reads every child of a list
	 * element as a ClassSchedule.
	 */
	public static ListXmlDataParser<ClassSchedule> getListParser() {
		return new ListXmlDataParser<ClassSchedule>(instance);
	}

	@Override
	protected String startTag() {
		return "ClassSchedule";
	}

	@Override
	protected ClassSchedule create() {
		return new ClassSchedule();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, ClassSchedule schedule) throws Exception {
		switch(tagName) {
			case "ID": schedule.setId(parseInteger(safeNextText(xml))); return true;
			// Nested objects go to their own parsers, which must stop on the child's end tag so
			// the inherited loop's nextTag moves on to the next sibling.
			case "ClassDescription": schedule.setClassDescription(ClassDescriptionParser.getParser().parse(xml)); return true;
			case "Staff": schedule.setStaff(StaffParser.getParser().parse(xml)); return true;
			case "Location": schedule.setLocation(LocationParser.getParser().parse(xml)); return true;
			case "StartDate": schedule.setStartDate(parseDate(safeNextText(xml))); return true;
			case "EndDate": schedule.setEndDate(parseDate(safeNextText(xml))); return true;
			// Times go through parseDate, the same as the dates above.
			case "StartTime": schedule.setStartTime(parseDate(safeNextText(xml))); return true;
			case "EndTime": schedule.setEndTime(parseDate(safeNextText(xml))); return true;
			case "IsAvailable": schedule.setIsAvailable(parseBoolean(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
