/*
 * Reads one ClientService element into a ClientService through ElementParser's loop. parseField
 * handles the listed children and returns false for any other, so the base class skips it. The
 * list parser from getListParser reads every child of a list element as a ClientService.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClientService;

import org.xmlpull.v1.XmlPullParser;

public class ClientServiceParser extends ElementParser<ClientService> {

	private static ClientServiceParser instance = new ClientServiceParser();

	public static ListXmlDataParser<ClientService> getListParser() {
		return new ListXmlDataParser<ClientService>(instance);
	}

	@Override
	protected String startTag() {
		return "ClientService";
	}

	@Override
	protected ClientService create() {
		return new ClientService();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, ClientService service) throws Exception {
		switch(tagName) {
			case "ID": service.setId(safeNextText(xml)); return true;
			case "Name": service.setName(safeNextText(xml)); return true;
			case "PaymentDate": service.setPaymentDate(parseDate(safeNextText(xml))); return true;
			case "ActiveDate": service.setActiveDate(parseDate(safeNextText(xml))); return true;
			case "ExpirationDate": service.setExpirationDate(parseDate(safeNextText(xml))); return true;
			case "Count": service.setCount(parseInt(safeNextText(xml), 0)); return true;
			case "Remaining": service.setRemaining(parseInt(safeNextText(xml), 0)); return true;
			// Boolean.parseBoolean gives true only for the text "true", ignoring case; null, empty
			// or any other text gives false.
			case "Current": service.setCurrent(Boolean.parseBoolean(safeNextText(xml))); return true;
			default: return false;
		}
	}
}
