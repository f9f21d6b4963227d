/*
 * Builds a WaitlistEntry from each Row element, reading a long ID, an integer ClassID, the start
 * time, the position and a confirmation flag from its child tags. getListParser wraps the one
 * shared instance to read the rows as a list.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.WaitlistEntry;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a row of the waitlist entries data function.
 */
public class WaitlistEntryParser extends ElementParser<WaitlistEntry> {

	private static WaitlistEntryParser instance = new WaitlistEntryParser();

	public static ListXmlDataParser<WaitlistEntry> getListParser() {
		return new ListXmlDataParser<WaitlistEntry>(instance);
	}

	@Override
	protected String startTag() {
		// The element tag is the generic Row, so entries are recognised by that name rather than
		// by an entry-specific tag.
		return "Row";
	}

	@Override
	protected WaitlistEntry create() {
		return new WaitlistEntry();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, WaitlistEntry entry) throws Exception {
		switch(tagName) {
			case "ID": entry.setID(parseLong(safeNextText(xml))); return true;
			case "ClassID": entry.setClassID(parseInteger(safeNextText(xml))); return true;
			case "StartDateTime": entry.setStartDateTime(parseDate(safeNextText(xml))); return true;
			case "Position": entry.setPosition(parseInt(safeNextText(xml), 0)); return true;
			// Boolean.parseBoolean gives true only for "true", ignoring letter case; any other
			// text, including empty or null, gives false.
			case "Confirmed": entry.setConfirmed(Boolean.parseBoolean(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
