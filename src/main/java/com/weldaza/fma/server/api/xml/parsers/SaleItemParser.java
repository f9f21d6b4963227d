/*
 * Builds a SaleItem from a SaleItem element, converting each known child tag's text to the field's
 * type; for an unknown tag, parseField returns false. Lists of sale items come from getListParser,
 * which puts a fresh ListXmlDataParser around the one shared instance.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.SaleItem;

import org.xmlpull.v1.XmlPullParser;

public class SaleItemParser extends ElementParser<SaleItem> {

	private static SaleItemParser instance = new SaleItemParser();

	public static ListXmlDataParser<SaleItem> getListParser() {
		return new ListXmlDataParser<SaleItem>(instance);
	}

	@Override
	protected String startTag() {
		return "SaleItem";
	}

	@Override
	protected SaleItem create() {
		return new SaleItem();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, SaleItem item) throws Exception {
		switch(tagName) {
			case "SaleID": item.setSaleId(parseLong(safeNextText(xml))); return true;
			case "SaleDateTime": item.setSaleDateTime(parseDate(safeNextText(xml))); return true;
			case "Description": item.setDescription(safeNextText(xml)); return true;
			// Quantity is the only field here that passes a second argument to parseInt, 1 in this
			// case; the sale id goes through parseLong and the amounts through parseDouble.
			case "Quantity": item.setQuantity(parseInt(safeNextText(xml), 1)); return true;
			case "Price": item.setPrice(parseDouble(safeNextText(xml))); return true;
			case "Discount": item.setDiscount(parseDouble(safeNextText(xml))); return true;
			case "Tax": item.setTax(parseDouble(safeNextText(xml))); return true;
			case "AmountPaid": item.setAmountPaid(parseDouble(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
