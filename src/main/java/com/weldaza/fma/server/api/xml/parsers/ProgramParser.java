/*
 * Maps a Program element's child tags onto a new Program. startTag names the element, create
 * supplies the empty object, and parseField fills one field for each recognised child tag,
 * returning false for any other tag. One shared instance serves direct use through getParser and
 * each list parser built by getListParser.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Program;

import org.xmlpull.v1.XmlPullParser;

public class ProgramParser extends ElementParser<Program> {

	private static ProgramParser instance = new ProgramParser();

	public static ProgramParser getParser() {
		return instance;
	}

	public static ListXmlDataParser<Program> getListParser() {
		return new ListXmlDataParser<Program>(instance);
	}

	@Override
	protected String startTag() {
		return "Program";
	}

	@Override
	protected Program create() {
		return new Program();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Program program) throws Exception {
		switch(tagName) {
			case "ID": program.setId(parseInteger(safeNextText(xml))); return true;
			case "Name": program.setName(safeNextText(xml)); return true;
			case "ScheduleType": program.setScheduleType(safeNextText(xml)); return true;
			default: return false;
		}
	}
}
