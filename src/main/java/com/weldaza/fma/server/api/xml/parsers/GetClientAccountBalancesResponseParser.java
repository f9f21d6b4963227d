/*
 * Shared parser for GetClientAccountBalancesResult. It reads the Clients list with ClientParser,
 * then keeps only the first client through ListResultParser.first, or null when the list is empty.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;

public class GetClientAccountBalancesResponseParser {

	private static final BaseMindBodyResponseParser<GetClientAccountBalancesResponse> instance = new ListResultParser<GetClientAccountBalancesResponse, Client>(
			"GetClientAccountBalancesResult", "Clients", ClientParser.getListParser(), GetClientAccountBalancesResponse::new,
			(response, clients) -> response.setClient(ListResultParser.first(clients)));

	public static BaseMindBodyResponseParser<GetClientAccountBalancesResponse> getParser() {
		return instance;
	}
}
