/*
 * Reads a Client element, field by field, into a Client object, and one shared instance serves
 * both single reads and list reads. parse checks the start tag and walks the children with
 * nextTag. It stores each known field through its setter after converting the text with the
 * inherited helpers, skips any other child, and then checks that it stopped on the matching end
 * tag. HomeLocation goes to a LocationParser renamed for that tag, and ClientCreditCard goes to
 * ClientCreditCardParser. Subclasses change only the element name, through startTag, as the
 * matching-names parser does for Row.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Client;

import org.xmlpull.v1.XmlPullParser;

public class ClientParser extends BaseXmlDataParser<Client> {

	/**
	 * This is created before the tag-name constants below, and that order is harmless because
	 * those constants are compile-time strings the compiler inlines.
	 */
	private static ClientParser instance = new ClientParser();

	/**
	 * Element names for the Client element and its children, compared in parse with exact,
	 * case-sensitive equals.
	 */
	private static final String CLIENT				= "Client";
	private static final String ID					= "ID";
	private static final String INACTIVE			= "Inactive";
	private static final String FIRST_NAME			= "FirstName";
	private static final String MIDDLE_NAME			= "MiddleName";
	private static final String LAST_NAME			= "LastName";
	private static final String EMAIL				= "Email";
	private static final String EMAIL_OPT_IN		= "EmailOptIn";
	private static final String GENDER				= "Gender";
	private static final String ADDRESS_LINE1		= "AddressLine1";
	private static final String CITY				= "City";
	private static final String STATE				= "State";
	private static final String COUNTRY				= "Country";
	private static final String POSTAL_CODE			= "PostalCode";
	private static final String MOBILE_PHONE		= "MobilePhone";
	private static final String HOME_PHONE			= "HomePhone";
	private static final String WORK_PHONE			= "WorkPhone";
	private static final String BIRTH_DATE			= "BirthDate";
	private static final String REFERRED_BY			= "ReferredBy";
	private static final String EMERGENCY_NAME		= "EmergencyContactInfoName";
	private static final String EMERGENCY_RELATION	= "EmergencyContactInfoRelationship";
	private static final String EMERGENCY_PHONE		= "EmergencyContactInfoPhone";
	private static final String HOME_LOCATION		= "HomeLocation";
	private static final String LIABILITY_RELEASE	= "LiabilityRelease";
	private static final String CLIENT_CREDIT_CARD	= "ClientCreditCard";
	private static final String ACCOUNT_BALANCE		= "AccountBalance";
	private static final String PHOTO_URL			= "PhotoURL";
	private static final String MESSAGES			= "Messages";
	private static final String STRING				= "string";

	/**
	 * A LocationParser whose only change is the expected element name, so a client's HomeLocation
	 * child is read with the same field rules as a Location element.
	 */
	private static final LocationParser homeLocationParser = new LocationParser() {
		@Override
		protected String startTag() {
			return HOME_LOCATION;
		}
	};

	public static ClientParser getParser() {
		return instance;
	}

	/**
	 * Each call makes a new list parser around the shared instance. That parser reads every child
	 * of the list element as a Client, so any other child makes require throw.
	 */
	public static ListXmlDataParser<Client> getListParser() {
		return new ListXmlDataParser<Client>(instance);
	}

	/**
	 * Overridable so the same fields can be read under another element name (a data function's
	 * Row).
	 */
	protected String startTag() {
		return CLIENT;
	}

	@Override
	public Client parse(XmlPullParser xml) throws Exception {
		// Throws unless the parser is positioned on the start tag named by startTag, so callers
		// must already be on that tag.
		xml.require(XmlPullParser.START_TAG, null, startTag());
		Client client = new Client();
		// nextTag returns START_TAG for each child and END_TAG once the client element closes,
		// which ends the loop; every branch must leave the parser on the child's end tag.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(ID)) {
				// The client ID is kept as text, unlike Location IDs, which are parsed to
				// integers.
				client.setId(safeNextText(xml));
			} else if(tagName.equals(INACTIVE)) {
				// Boolean.TRUE.equals turns a null from parseBoolean into false, so the client
				// then reads as not inactive; LiabilityRelease below keeps parseBoolean's result
				// as it is.
				client.setInactive(Boolean.TRUE.equals(parseBoolean(safeNextText(xml))));
			} else if(tagName.equals(FIRST_NAME)) {
				client.setFirstName(safeNextText(xml));
			} else if(tagName.equals(MIDDLE_NAME)) {
				client.setMiddleName(safeNextText(xml));
			} else if(tagName.equals(LAST_NAME)) {
				client.setLastName(safeNextText(xml));
			} else if(tagName.equals(EMAIL)) {
				client.setEmail(safeNextText(xml));
			} else if(tagName.equals(EMAIL_OPT_IN)) {
				client.setEmailOptIn(safeNextText(xml));
			} else if(tagName.equals(GENDER)) {
				client.setGender(safeNextText(xml));
			} else if(tagName.equals(ADDRESS_LINE1)) {
				client.setAddressLine1(safeNextText(xml));
			} else if(tagName.equals(CITY)) {
				client.setCity(safeNextText(xml));
			} else if(tagName.equals(STATE)) {
				client.setState(safeNextText(xml));
			} else if(tagName.equals(COUNTRY)) {
				client.setCountry(safeNextText(xml));
			} else if(tagName.equals(POSTAL_CODE)) {
				client.setPostalCode(safeNextText(xml));
			} else if(tagName.equals(MOBILE_PHONE)) {
				client.setMobilePhone(safeNextText(xml));
			} else if(tagName.equals(HOME_PHONE)) {
				client.setHomePhone(safeNextText(xml));
			} else if(tagName.equals(WORK_PHONE)) {
				client.setWorkPhone(safeNextText(xml));
			} else if(tagName.equals(BIRTH_DATE)) {
				client.setBirthDate(parseDate(safeNextText(xml)));
			} else if(tagName.equals(REFERRED_BY)) {
				client.setReferredBy(safeNextText(xml));
			} else if(tagName.equals(EMERGENCY_NAME)) {
				client.setEmergencyContactInfoName(safeNextText(xml));
			} else if(tagName.equals(EMERGENCY_RELATION)) {
				client.setEmergencyContactInfoRelationship(safeNextText(xml));
			} else if(tagName.equals(EMERGENCY_PHONE)) {
				client.setEmergencyContactInfoPhone(safeNextText(xml));
			} else if(tagName.equals(HOME_LOCATION)) {
				client.setHomeLocation(homeLocationParser.parse(xml));
			} else if(tagName.equals(LIABILITY_RELEASE)) {
				client.setLiabilityRelease(parseBoolean(safeNextText(xml)));
			} else if(tagName.equals(CLIENT_CREDIT_CARD)) {
				client.setClientCreditCard(ClientCreditCardParser.getParser().parse(xml));
			} else if(tagName.equals(ACCOUNT_BALANCE)) {
				client.setAccountBalance(parseDouble(safeNextText(xml)));
			} else if(tagName.equals(PHOTO_URL)) {
				client.setPhotoURL(safeNextText(xml));
			} else if(tagName.equals(MESSAGES)) {
				// Messages holds string children, which are collected as a list.
				client.setMessages(parseStringList(xml, STRING));
			} else {
				// Unknown children, nested ones included, are passed over whole so the loop
				// resumes at the next sibling.
				skipElement(xml);
			}
		}
		// Confirms the loop ended on this element's own end tag and not on a parent's.
		xml.require(XmlPullParser.END_TAG, null, startTag());
		return client;
	}
}
