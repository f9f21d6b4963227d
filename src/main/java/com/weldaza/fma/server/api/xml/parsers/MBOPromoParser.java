/*
 * Reads one Promotion element into an MBOPromo through ElementParser's loop. parseField converts
 * the known children and returns false for the others, so they are skipped. Discounts are read as
 * doubles, and ServiceIDs as a list of its string children.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.MBOPromo;

import org.xmlpull.v1.XmlPullParser;

public class MBOPromoParser extends ElementParser<MBOPromo> {

	private static MBOPromoParser instance = new MBOPromoParser();

	/**
	 * Each call wraps the shared instance in a new list parser for a list of Promotion elements.
	 */
	public static ListXmlDataParser<MBOPromo> getListParser() {
		return new ListXmlDataParser<MBOPromo>(instance);
	}

	@Override
	protected String startTag() {
		return "Promotion";
	}

	@Override
	protected MBOPromo create() {
		return new MBOPromo();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, MBOPromo promo) throws Exception {
		switch(tagName) {
			// The promotion ID stays text and is not parsed to a number.
			case "ID": promo.setId(safeNextText(xml)); return true;
			case "Code": promo.setCode(safeNextText(xml)); return true;
			case "Name": promo.setName(safeNextText(xml)); return true;
			case "DiscountPercent": promo.setDiscountPercent(parseDouble(safeNextText(xml))); return true;
			case "DiscountAmount": promo.setDiscountAmount(parseDouble(safeNextText(xml))); return true;
			case "ServiceIDs": promo.setServiceIds(parseStringList(xml, "string")); return true;
			default: return false;
		}
	}
}
