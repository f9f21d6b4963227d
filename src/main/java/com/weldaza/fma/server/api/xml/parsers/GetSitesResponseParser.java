/*
 * Parses a GetSitesResult response into a GetSitesResponse through one shared instance.
 * parseElement takes the Sites child, reads the fields of its first child into a
 * LocationMBOSettings and skips every later child. It returns false for elements other than Sites.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetSitesResponse;
import com.weldaza.fma.model.LocationMBOSettings;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the studio's site (the first of the Sites list) into its settings.
 */
public class GetSitesResponseParser extends BaseMindBodyResponseParser<GetSitesResponse> {

	private static GetSitesResponseParser instance = new GetSitesResponseParser();

	private static final String SITES					= "Sites";
	private static final String STUDIO_LOCALE			= "StudioLocale";
	private static final String USE_REGION_CURRENCY		= "UseRegionCurrency";
	private static final String APPT_DIRECT_CONFIRM		= "ApptDirectConfirm";
	private static final String SUBS_IN_RED				= "SubsInRed";

	public static GetSitesResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "GetSitesResult";
	}

	@Override
	protected GetSitesResponse createResponse() {
		return new GetSitesResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetSitesResponse response) throws Exception {
		if(!xml.getName().equals(SITES)) {
			return false;
		}
		// Any child of Sites is taken as a site, because its name is not checked.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			// Relies on getSettings returning what setSettings stored below, so once the first
			// site is read, each further site is skipped whole.
			if(response.getSettings() != null) {
				skipElement(xml);
				continue;
			}
			LocationMBOSettings settings = new LocationMBOSettings();
			// Walks the site's own children. On exit the parser sits on the site's end tag, so the
			// outer nextTag moves to the next site or to the end of Sites.
			while(xml.nextTag() == XmlPullParser.START_TAG) {
				String tagName = xml.getName();
				if(tagName.equals(STUDIO_LOCALE)) {
					settings.setStudioLocale(safeNextText(xml));
				} else if(tagName.equals(USE_REGION_CURRENCY)) {
					// Boolean.parseBoolean yields true only for "true" in any case; anything else,
					// null included, yields false.
					settings.setUseRegionCurrency(Boolean.parseBoolean(safeNextText(xml)));
				} else if(tagName.equals(APPT_DIRECT_CONFIRM)) {
					settings.setApptDirectConfirm(Boolean.parseBoolean(safeNextText(xml)));
				} else if(tagName.equals(SUBS_IN_RED)) {
					settings.setSubsInRed(Boolean.parseBoolean(safeNextText(xml)));
				} else {
					skipElement(xml);
				}
			}
			response.setSettings(settings);
		}
		return true;
	}
}
