/*
 * Reads a ScheduleItem element into a ScheduleItem. It turns the ID into an Integer, reads three
 * date-time fields with the base class's default pattern, and hands the Staff, SessionType and
 * Location children to their own parsers on the same cursor. Unknown children are skipped whole.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ScheduleItem;

import org.xmlpull.v1.XmlPullParser;

public class ScheduleItemParser extends BaseXmlDataParser<ScheduleItem> {

	private static ScheduleItemParser instance = new ScheduleItemParser();

	private static final String SCHEDULE_ITEM		= "ScheduleItem";
	private static final String ID      			= "ID";
	private static final String STAFF     			= "Staff";
	private static final String SESSION_TYPE      	= "SessionType";
	private static final String START_DATETIME      = "StartDateTime";
	private static final String END_DATETIME      = "EndDateTime";
	private static final String BOOKABLE_END_DATETIME      = "BookableEndDateTime";
	private static final String LOCATION       		= "Location";

	public static ScheduleItemParser getParser() {
		return instance;
	}
	
	public static ListXmlDataParser<ScheduleItem> getListParser() {
		return new ListXmlDataParser<ScheduleItem>(instance);
	}
	
	@Override
	public ScheduleItem parse(XmlPullParser xml)
			throws Exception {
		xml.require(XmlPullParser.START_TAG, null, SCHEDULE_ITEM);
		ScheduleItem scheduleItem = new ScheduleItem();

		// Each branch must leave the cursor on its child's end tag, because the next nextTag call
		// expects to find the following sibling or the parent's end tag.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(ID)) {
				scheduleItem.setId(parseInteger(safeNextText(xml)));
			} else if(tagName.equals(STAFF)) {
				scheduleItem.setStaff(StaffParser.getParser().parse(xml));
			} else if(tagName.equals(SESSION_TYPE)) {
				scheduleItem.setSessionType(SessionTypeParser.getParser().parse(xml));
			} else if(tagName.equals(START_DATETIME)) {
				// An unparseable date is logged and stored as null instead of stopping the parse.
				scheduleItem.setStartDateTime(parseDate(safeNextText(xml)));
			} else if(tagName.equals(END_DATETIME)) {
				scheduleItem.setEndDateTime(parseDate(safeNextText(xml)));
			} else if(tagName.equals(BOOKABLE_END_DATETIME)) {
				scheduleItem.setBookableEndDateTime(parseDate(safeNextText(xml)));
			} else if(tagName.equals(LOCATION)) {
				scheduleItem.setLocation(LocationParser.getParser().parse(xml));
			} else {
				skipElement(xml);
			}
		}
		// Returns as soon as nextTag meets an end tag, and leaves the cursor on it.
		return scheduleItem;
	}
}
