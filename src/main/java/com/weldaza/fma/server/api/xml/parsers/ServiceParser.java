/*
 * Builds a Service from a Service element, filling one field for each recognised child tag and
 * returning false from parseField for any other tag. It is reached only through getListParser,
 * which wraps the shared instance.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Service;

import org.xmlpull.v1.XmlPullParser;

public class ServiceParser extends ElementParser<Service> {

	private static ServiceParser instance = new ServiceParser();

	public static ListXmlDataParser<Service> getListParser() {
		return new ListXmlDataParser<Service>(instance);
	}

	@Override
	protected String startTag() {
		return "Service";
	}

	@Override
	protected Service create() {
		return new Service();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Service service) throws Exception {
		switch(tagName) {
			// The service ID is kept as text, unlike the numeric IDs in the other parsers here,
			// while ProgramID is parsed as an Integer.
			case "ID": service.setId(safeNextText(xml)); return true;
			case "Name": service.setName(safeNextText(xml)); return true;
			case "Price": service.setPrice(parseDouble(safeNextText(xml))); return true;
			case "OnlinePrice": service.setOnlinePrice(parseDouble(safeNextText(xml))); return true;
			case "TaxRate": service.setTaxRate(parseDouble(safeNextText(xml))); return true;
			// TaxIncluded is read as a double, the same way as TaxRate.
			case "TaxIncluded": service.setTaxIncluded(parseDouble(safeNextText(xml))); return true;
			case "ProgramID": service.setProgramId(parseInteger(safeNextText(xml))); return true;
			case "Count": service.setCount(parseInt(safeNextText(xml), 0)); return true;
			case "TypeGroup": service.setTypeGroup(safeNextText(xml)); return true;
			default: return false;
		}
	}
}
