/*
 * Turns one contact JSON object into a Contact model by copying each recognised key into the
 * matching setter. Text keys are read with optString, so a number such as 42 arrives as "42", and
 * the coordinates are read with optDouble. A key that is absent or holds JSON null is skipped, so
 * the Contact keeps whatever its constructor gave that field. The nested extra_links array becomes
 * a list of ExtraLink objects. One shared instance, reached through getFactory, serves every
 * caller, because create reads only its argument.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ContactFactory implements ModelFactory<Contact> {

    /**
     * JSON key names read by create. Lookups are case-sensitive, so each key must match the
     * incoming spelling exactly.
     */
    private static final String ADDRESS_JSON_FIELD = "address";
    private static final String ADDRESS2_JSON_FIELD = "address2";
    private static final String COMMENTS_JSON_FIELD = "comments";
    private static final String EMAIL_JSON_FIELD = "email";
    private static final String FACEBOOK_JSON_FIELD = "facebook";
    private static final String FRIDAY_JSON_FIELD = "friday";
    private static final String LOCATIONID_JSON_FIELD = "locationid";
    private static final String MONDAY_JSON_FIELD = "monday";
    private static final String PHONE_JSON_FIELD = "phone";
    private static final String SATURDAY_JSON_FIELD = "saturday";
    private static final String SITEID_JSON_FIELD = "siteid";
    private static final String SUNDAY_JSON_FIELD = "sunday";
    private static final String THURSDAY_JSON_FIELD = "thursday";
    private static final String TITLE_JSON_FIELD = "title";
    private static final String TUESDAY_JSON_FIELD = "tuesday";
    private static final String TWITTER_JSON_FIELD = "twitter";
    private static final String WEDNESDAY_JSON_FIELD = "wednesday";
    private static final String WEBSITE_JSON_FIELD = "website";
    private static final String EXTRA_LINKS_JSON_FIELD = "extra_links";
    private static final String EXTRA_LINKS_URL_JSON_FIELD = "url";
    private static final String EXTRA_LINKS_LABEL_JSON_FIELD = "label";

    private static final String LATITUDE = "latitude";

    private static final String LONGITUDE = "longitude";

    /**
     * Single instance, built eagerly, that getFactory hands out. The class has no instance fields,
     * so calls made through it share no state.
     */
    private static ContactFactory factory = new ContactFactory();

    public static ContactFactory getFactory() {
        return factory;
    }

    /**
     * Returns null for a null input. Otherwise it returns a new Contact, even when the object
     * holds none of the keys below.
     */
    @Override
    public Contact create(JSONObject contactJSONObject) {
        Contact contact = null;
        if (contactJSONObject != null) {
            contact = new Contact();
            // isNull is true both when the key is missing and when it maps to JSON null. Either
            // case leaves the setter uncalled.
            if (!contactJSONObject.isNull(ADDRESS_JSON_FIELD)) {
                contact.setAddress(contactJSONObject.optString(ADDRESS_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(ADDRESS2_JSON_FIELD)) {
                contact.setAddress2(contactJSONObject.optString(ADDRESS2_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(COMMENTS_JSON_FIELD)) {
                contact.setComments(contactJSONObject.optString(COMMENTS_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(EMAIL_JSON_FIELD)) {
                contact.setEmail(contactJSONObject.optString(EMAIL_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(FACEBOOK_JSON_FIELD)) {
                contact.setFacebook(contactJSONObject.optString(FACEBOOK_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(FRIDAY_JSON_FIELD)) {
                contact.setFriday(contactJSONObject.optString(FRIDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(LOCATIONID_JSON_FIELD)) {
                contact.setLocationid(contactJSONObject.optString(LOCATIONID_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(MONDAY_JSON_FIELD)) {
                contact.setMonday(contactJSONObject.optString(MONDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(PHONE_JSON_FIELD)) {
                contact.setPhone(contactJSONObject.optString(PHONE_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(SATURDAY_JSON_FIELD)) {
                contact.setSaturday(contactJSONObject.optString(SATURDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(SITEID_JSON_FIELD)) {
                contact.setSiteid(contactJSONObject.optString(SITEID_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(SUNDAY_JSON_FIELD)) {
                contact.setSunday(contactJSONObject.optString(SUNDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(THURSDAY_JSON_FIELD)) {
                contact.setThursday(contactJSONObject.optString(THURSDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(TITLE_JSON_FIELD)) {
                contact.setTitle(contactJSONObject.optString(TITLE_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(TUESDAY_JSON_FIELD)) {
                contact.setTuesday(contactJSONObject.optString(TUESDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(TWITTER_JSON_FIELD)) {
                contact.setTwitter(contactJSONObject.optString(TWITTER_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(WEDNESDAY_JSON_FIELD)) {
                contact.setWednesday(contactJSONObject.optString(WEDNESDAY_JSON_FIELD));
            }
            if (!contactJSONObject.isNull(WEBSITE_JSON_FIELD)) {
                contact.setWebsite(contactJSONObject.optString(WEBSITE_JSON_FIELD));
            }

            // Links are set only when the key holds a non-empty array. For an empty array
            // setExtraLinks is never called, so the Contact keeps its default for that field.
            if (!contactJSONObject.isNull(EXTRA_LINKS_JSON_FIELD)) {
                JSONArray extraLinksArray = contactJSONObject.optJSONArray(EXTRA_LINKS_JSON_FIELD);

                if (extraLinksArray.length() > 0) {
                    // Sized to the array length because each element, valid or not, adds exactly
                    // one entry.
                    ArrayList<ExtraLink> extraLinks = new ArrayList<ExtraLink>(extraLinksArray
                            .length());

                    for (int i = 0; i < extraLinksArray.length(); i++) {
                        // optJSONObject returns null for an element that is not an object, such as
                        // a bare string. That element still yields an ExtraLink, just with url and
                        // label unset, so list positions line up with array positions.
                        JSONObject extraLinkObject = extraLinksArray.optJSONObject(i);

                        ExtraLink extraLink = new ExtraLink();
                        if (extraLinkObject != null) {
                            // optString gives an empty string for a missing key, so a link object
                            // {"url":"x"} ends up with label "".
                            extraLink.setUrl(extraLinkObject.optString(EXTRA_LINKS_URL_JSON_FIELD));
                            extraLink.setLabel(extraLinkObject
                                    .optString(EXTRA_LINKS_LABEL_JSON_FIELD));
                        }

                        extraLinks.add(extraLink);
                    }

                    contact.setExtraLinks(extraLinks);
                }
            }

            // optDouble also parses numeric strings, so "47.6" becomes 47.6. A value that is not a
            // number yields NaN rather than an exception.
            if (!contactJSONObject.isNull(LATITUDE)) {
                contact.setLatitude(contactJSONObject.optDouble(LATITUDE));
            }

            if (!contactJSONObject.isNull(LONGITUDE)) {
                contact.setLongitude(contactJSONObject.optDouble(LONGITUDE));
            }
        }
        return contact;
    }

}
