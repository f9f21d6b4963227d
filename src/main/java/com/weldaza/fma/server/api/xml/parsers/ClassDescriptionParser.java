/*
 * Maps the ID, Name, Description and Prereq of a ClassDescription element onto a ClassDescription
 * and hands a nested Program to ProgramParser; ClassDataParser calls it for each class's
 * description.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClassDescription;

import org.xmlpull.v1.XmlPullParser;

public class ClassDescriptionParser extends ElementParser<ClassDescription> {

	private static ClassDescriptionParser instance = new ClassDescriptionParser();

	/**
	 * Unlike the class and appointment parsers, this hands out the shared instance itself, not a
	 * list parser wrapped around it.
	 */
	public static ClassDescriptionParser getParser() {
		return instance;
	}

	@Override
	protected String startTag() {
		return "ClassDescription";
	}

	@Override
	protected ClassDescription create() {
		return new ClassDescription();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, ClassDescription description) throws Exception {
		switch(tagName) {
			case "ID": description.setId(parseInteger(safeNextText(xml))); return true;
			case "Name": description.setName(safeNextText(xml)); return true;
			case "Description": description.setDescription(safeNextText(xml)); return true;
			case "Prereq": description.setPrereq(safeNextText(xml)); return true;
			case "Program": description.setProgram(ProgramParser.getParser().parse(xml)); return true;
			default: return false;
		}
	}
}
