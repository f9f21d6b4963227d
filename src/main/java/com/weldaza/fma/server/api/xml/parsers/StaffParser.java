/*
 * Builds a Staff from a Staff element, taking a long ID and the Name, Bio and ImageURL texts.
 * VisitParser uses the shared instance from getParser to read a visit's nested Staff element.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Staff;

import org.xmlpull.v1.XmlPullParser;

public class StaffParser extends ElementParser<Staff> {

	private static StaffParser instance = new StaffParser();

	public static StaffParser getParser() {
		return instance;
	}

	@Override
	protected String startTag() {
		return "Staff";
	}

	@Override
	protected Staff create() {
		return new Staff();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Staff staff) throws Exception {
		switch(tagName) {
			case "ID": staff.setId(parseLong(safeNextText(xml))); return true;
			case "Name": staff.setName(safeNextText(xml)); return true;
			case "Bio": staff.setBio(safeNextText(xml)); return true;
			case "ImageURL": staff.setImageUrl(safeNextText(xml)); return true;
			default: return false;
		}
	}
}
