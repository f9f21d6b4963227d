/*
 * Reads a Row element holding a class instance ID and an online-space flag into an
 * OnlineCapacityCheck, and offers only a list parser built on one shared instance.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.OnlineCapacityCheck;

import org.xmlpull.v1.XmlPullParser;

public class OnlineCapacityCheckParser extends BaseXmlDataParser<OnlineCapacityCheck> {

	private static OnlineCapacityCheckParser instance = new OnlineCapacityCheckParser();

	private static final String ROW = "Row";

	private static final String ClassInstanceID = "ClassInstanceID";
	private static final String OnlineSpaceAvail = "OnlineSpaceAvail";
	
	public static ListXmlDataParser<OnlineCapacityCheck> getListParser() {
		return new ListXmlDataParser<OnlineCapacityCheck>(instance);
	}
	
	/**
	 * Both require checks use this, so a subclass that overrides it makes parse accept a different
	 * wrapping element.
	 */
	protected String startTag() {
		return ROW;
	}
	
	@Override
	public OnlineCapacityCheck parse(XmlPullParser xml) throws Exception {
		xml.require(XmlPullParser.START_TAG, null, startTag());
		OnlineCapacityCheck onlineCapacityCheck = new OnlineCapacityCheck();

		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(ClassInstanceID)) {
				onlineCapacityCheck.setClassInstanceID(parseInteger(safeNextText(xml)));
			} else if(tagName.equals(OnlineSpaceAvail)) {
				// Example: "true" gives TRUE, "false" or "0" gives FALSE, and an empty element
				// gives null.
				onlineCapacityCheck.setOnlineSpaceAvail(parseBoolean(safeNextText(xml)));
			} else {
				skipElement(xml);
			}
		}
		xml.require(XmlPullParser.END_TAG, null, startTag());
		return onlineCapacityCheck;
	}
}
