/*
 * Builds a SessionType from a SessionType element: ID and DefaultTimeLength are read as integers,
 * and Name, Description and ProgramName as text. Unlike most parsers here, it exposes the single
 * shared instance through getParser rather than a list parser, for reading one element at a time.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.SessionType;

import org.xmlpull.v1.XmlPullParser;

public class SessionTypeParser extends ElementParser<SessionType> {

	private static SessionTypeParser instance = new SessionTypeParser();

	public static SessionTypeParser getParser() {
		return instance;
	}

	@Override
	protected String startTag() {
		return "SessionType";
	}

	@Override
	protected SessionType create() {
		return new SessionType();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, SessionType type) throws Exception {
		switch(tagName) {
			case "ID": type.setId(parseInteger(safeNextText(xml))); return true;
			case "Name": type.setName(safeNextText(xml)); return true;
			case "Description": type.setDescription(safeNextText(xml)); return true;
			case "ProgramName": type.setProgramName(safeNextText(xml)); return true;
			case "DefaultTimeLength": type.setDefaultTimeLength(parseInteger(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
