package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Time;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a time element, whose text is the date and time.
 */
public class TimeParser extends BaseXmlDataParser<Time> {

	/**
	 * Shared instance. A Time has no child fields, so there is no field switch.
	 */
	private static TimeParser instance = new TimeParser();

	public static ListXmlDataParser<Time> getListParser() {
		return new ListXmlDataParser<Time>(instance);
	}

	@Override
	public Time parse(XmlPullParser xml) throws Exception {
		Time time = new Time();
		// The whole element text becomes the date.
		time.setDateTime(parseDate(safeNextText(xml)));
		return time;
	}
}
