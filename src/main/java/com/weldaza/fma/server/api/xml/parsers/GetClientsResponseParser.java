/*
 * Parses a GetClientsResult response into a GetClientsResponse through one shared instance.
 * parseElement reads the Clients child as a list of clients and stores only the first, returning
 * false for any other element.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GetClientsResponseParser extends BaseMindBodyResponseParser<GetClientsResponse> {

	private static GetClientsResponseParser instance = new GetClientsResponseParser();

	private static final String CLIENTS = "Clients";

	public static GetClientsResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "GetClientsResult";
	}

	@Override
	protected GetClientsResponse createResponse() {
		return new GetClientsResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetClientsResponse response) throws Exception {
		if(xml.getName().equals(CLIENTS)) {
			// The signed-in client is the only one asked for.
			List<Client> clients = ClientParser.getListParser().parse(xml);
			// An empty Clients list leaves the client null; any clients after the first are read
			// and then dropped.
			response.setClient(clients.isEmpty() ? null : clients.get(0));
			return true;
		}
		return false;
	}
}
