/*
 * GET request for one studio by id; the JSON body is turned into a GymInfo by the shared
 * GymInfoFactory.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one studio's information (contact, settings, live edit) from the studio app service.
 */
public class GetGymInfoRequest extends FmaRequest<GymInfo> {

    public GetGymInfoRequest(String gymId, Response.Listener<GymInfo> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildFullUri("/api/gyms/" + gymId), listener, errorListener);
    }

    @Override
    protected GymInfo parseResponse(String json) throws JSONException {
        // If the body is not a JSON object, the JSONObject constructor throws JSONException, and
        // parseResponse passes it on instead of returning null.
        return GymInfoFactory.getFactory().create(new JSONObject(json));
    }
}
