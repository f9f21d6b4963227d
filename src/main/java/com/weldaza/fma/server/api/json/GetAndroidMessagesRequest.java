/*
 * GET request for one page of the messages a studio sent to a device, decoded by Gson into a
 * GetAndroidMessagesResponse.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.google.gson.GsonBuilder;
import com.weldaza.fma.model.GetAndroidMessagesResponse;

import java.util.Collections;

/**
 * Fetches one page (from 0) of the messages the studio sent to a registered device.
 */
public class GetAndroidMessagesRequest extends FmaRequest<GetAndroidMessagesResponse> {

    public GetAndroidMessagesRequest(String gymId, String deviceId, int page, Response.Listener<GetAndroidMessagesResponse> listener, Response.ErrorListener errorListener) {
        // The page number goes in as the "page" query parameter, so page 2 becomes page=2.
        super(Method.GET, buildFullUri("/api/gyms/" + gymId + "/devices/" + deviceId + "/messages",
                Collections.singletonMap("page", String.valueOf(page))), listener, errorListener);
    }

    @Override
    protected GetAndroidMessagesResponse parseResponse(String json) {
        // Dates are parsed with a pattern that has no zone part, and a new Gson is built for each
        // response.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                .fromJson(json, GetAndroidMessagesResponse.class);
    }
}
