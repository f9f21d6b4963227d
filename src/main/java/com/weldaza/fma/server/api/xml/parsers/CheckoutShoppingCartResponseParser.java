/*
 * Only the ShoppingCart child needs its own handling here; any other child that is not a common
 * field is refused, so the base parse skips it.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.CheckoutShoppingCartResponse;

import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a checkout's result and the total of its cart (GrandTotal of the ShoppingCart element).
 */
public class CheckoutShoppingCartResponseParser extends BaseMindBodyResponseParser<CheckoutShoppingCartResponse> {

	private static CheckoutShoppingCartResponseParser instance = new CheckoutShoppingCartResponseParser();

	public static CheckoutShoppingCartResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "CheckoutShoppingCartResult";
	}

	@Override
	protected CheckoutShoppingCartResponse createResponse() {
		return new CheckoutShoppingCartResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, CheckoutShoppingCartResponse response) throws Exception {
		if(!xml.getName().equals("ShoppingCart")) {
			return false;
		}
		// Runs through the cart's children until nextTag reaches the ShoppingCart end tag, which
		// is where the base parse expects this method to stop.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			if(xml.getName().equals("GrandTotal")) {
				String total = safeNextText(xml);
				// new BigDecimal keeps the scale of the text, so 12.50 stays 12.50; text that is
				// not a number throws NumberFormatException out of parse.
				response.setGrandTotal(isEmpty(total) ? null : new BigDecimal(total));
			} else {
				skipElement(xml);
			}
		}
		return true;
	}
}
