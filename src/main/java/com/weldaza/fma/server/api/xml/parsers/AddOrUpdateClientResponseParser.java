/*
 * Reads an AddOrUpdateClientsResult element: the base parse takes the status, error and paging
 * fields and passes every other child to parseElement, which reads the Clients list and keeps one
 * client.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AddOrUpdateClientResponseParser extends BaseMindBodyResponseParser<AddOrUpdateClientResponse> {

	private static AddOrUpdateClientResponseParser instance = new AddOrUpdateClientResponseParser();

	private static final String CLIENTS = "Clients";

	public static AddOrUpdateClientResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "AddOrUpdateClientsResult";
	}

	@Override
	protected AddOrUpdateClientResponse createResponse() {
		return new AddOrUpdateClientResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, AddOrUpdateClientResponse response) throws Exception {
		if(xml.getName().equals(CLIENTS)) {
			// One client is sent, so one comes back.
			List<Client> clients = ClientParser.getListParser().parse(xml);
			// An empty list leaves the client null, and any clients after the first are read but
			// dropped.
			response.setClient(clients.isEmpty() ? null : clients.get(0));
			return true;
		}
		// Returning false makes the base parse skip this child.
		return false;
	}
}
