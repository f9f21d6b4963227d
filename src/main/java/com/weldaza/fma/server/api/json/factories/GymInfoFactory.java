/*
 * Turns a studio info JSON object into a GymInfo. The id is read with optString and the contact
 * goes through the shared ContactFactory. The settings, live edit and promotion groups are mapped
 * by Gson from their re-serialized text. A null object gives null, and a missing section leaves
 * its GymInfo field unset.
 */
package com.weldaza.fma.server.api.json.factories;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PromosGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds a GymInfo from the studio's info JSON: the contact through ContactFactory, the settings,
 * the live edit pages and the promotion groups by field name.
 */
public class GymInfoFactory implements ModelFactory<GymInfo> {

    private static final String ID_JSON_FIELD = "id";
    private static final String CONTACT_JSON_FIELD = "contact";
    private static final String SETTINGS_JSON_FIELD = "settings";
    private static final String LIVE_EDIT_JSON_FIELD = "live_edit";
    private static final String PROMO_GROUPS_JSON_FIELD = "promo_groups";

    /**
     * One shared instance is handed out by getFactory; apart from the Gson, it keeps no state
     * between calls.
     */
    private static GymInfoFactory factory = new GymInfoFactory();

    /**
     * A single Gson is reused for the three sections on every call.
     */
    private final Gson gson = new Gson();

    public static GymInfoFactory getFactory() {
        return factory;
    }

    @Override
    public GymInfo create(JSONObject gymInfoJSONObject) {
        GymInfo gymInfo = null;
        if (gymInfoJSONObject != null) {
            gymInfo = new GymInfo();
            // A missing id becomes an empty string, not null.
            gymInfo.setGymId(gymInfoJSONObject.optString(ID_JSON_FIELD));
            // optJSONObject gives null when the contact field is absent or is not an object, and
            // that null is passed to ContactFactory as it is.
            gymInfo.setContact(ContactFactory.getFactory().create(gymInfoJSONObject.optJSONObject(CONTACT_JSON_FIELD)));
            JSONObject settings = gymInfoJSONObject.optJSONObject(SETTINGS_JSON_FIELD);
            if (settings != null) {
                // Gson maps the section onto GymSettings by field name from its text form, so
                // fields with no matching name are left at their defaults.
                gymInfo.setSettings(gson.fromJson(settings.toString(), GymSettings.class));
            }
            JSONObject liveEdit = gymInfoJSONObject.optJSONObject(LIVE_EDIT_JSON_FIELD);
            if (liveEdit != null) {
                gymInfo.setLiveEdit(gson.fromJson(liveEdit.toString(), GymLiveEdit.class));
            }
            JSONArray promosGroups = gymInfoJSONObject.optJSONArray(PROMO_GROUPS_JSON_FIELD);
            if (promosGroups != null) {
                // The TypeToken keeps the PromosGroup element type for Gson, and the explicit type
                // argument lets the result be typed as an ArrayList.
                gymInfo.setPromosGroups(gson.<ArrayList<PromosGroup>>fromJson(promosGroups.toString(),
                        new TypeToken<ArrayList<PromosGroup>>() { }.getType()));
            }
        }
        return gymInfo;
    }
}
