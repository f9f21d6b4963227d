/*
 * GET request for the perks of a business's loyalty program; the reply is decoded by Gson into a
 * PKVGetPerksResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.PKVGetPerksResponse;

import org.json.JSONObject;

/**
 * Lists the perks of the studio's loyalty program.
 */
public class GetPerksRequest extends PerkvilleJsonRequest<PKVGetPerksResponse> {

    public GetPerksRequest(String businessId, String username, String password,
                           Response.Listener<PKVGetPerksResponse> listener, Response.ErrorListener errorListener) {
        // No query parameters are sent: the path businesses/<businessId>/perks/ alone selects the
        // perks.
        super(Method.GET, buildFullUri(PerkvilleParams.path(businessId, "perks")), listener, errorListener,
                username, password);
    }

    @Override
    protected PKVGetPerksResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), PKVGetPerksResponse.class);
    }
}
