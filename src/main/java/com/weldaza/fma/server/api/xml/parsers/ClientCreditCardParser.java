/*
 * Reads one ClientCreditCard element into a ClientCreditCard model and stores the text of each
 * recognised child as-is, with no conversion. One shared instance is returned by getParser and
 * backs each list parser. Parsing starts on the element's start tag and finishes on its end tag.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClientCreditCard;

import org.xmlpull.v1.XmlPullParser;

public class ClientCreditCardParser extends BaseXmlDataParser<ClientCreditCard> {

	private static final String TAG = ClientCreditCardParser.class.getSimpleName();
	/**
	 * Created once when the class loads. parse keeps all its state in local variables, so this one
	 * instance serves every call.
	 */
	private static ClientCreditCardParser instance = new ClientCreditCardParser();

	private static final String CLIENT_CREDIT_CARD	= "ClientCreditCard";
	private static final String CARD_TYPE			= "CardType";
	private static final String LAST_FOUR			= "LastFour";
	private static final String CARD_HOLDER			= "CardHolder";
	private static final String EXP_MONTH			= "ExpMonth";
	private static final String EXP_YEAR			= "ExpYear";
	private static final String ADDRESS				= "Address";
	private static final String POSTAL_CODE			= "PostalCode";

	public static ClientCreditCardParser getParser() {
		return instance;
	}
	
	public static ListXmlDataParser<ClientCreditCard> getListParser() {
		return new ListXmlDataParser<ClientCreditCard>(instance);
	}
	
	@Override
	public ClientCreditCard parse(XmlPullParser xml)
			throws Exception {
		xml.require(XmlPullParser.START_TAG, null, CLIENT_CREDIT_CARD);
		ClientCreditCard card = new ClientCreditCard();
		// Children may come in any order. A repeated child calls its setter again with the later
		// text, and unknown children are skipped whole.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(CARD_TYPE)) {
				card.setCardType(safeNextText(xml));
			} else if(tagName.equals(LAST_FOUR)) {
				card.setLastFour(safeNextText(xml));
			} else if(tagName.equals(CARD_HOLDER)) {
				card.setCardHolder(safeNextText(xml));
			} else if(tagName.equals(EXP_MONTH)) {
				card.setExpMonth(safeNextText(xml));
			} else if(tagName.equals(EXP_YEAR)) {
				card.setExpYear(safeNextText(xml));
			} else if(tagName.equals(ADDRESS)) {
				card.setAddress(safeNextText(xml));
			} else if(tagName.equals(POSTAL_CODE)) {
				card.setPostalCode(safeNextText(xml));
			} else {
				skipElement(xml);
			}
		}
		// The loop exits when nextTag returns an end tag, and this checks that it is the card's
		// own end tag.
		xml.require(XmlPullParser.END_TAG, null, CLIENT_CREDIT_CARD);
		return card;
	}

}
