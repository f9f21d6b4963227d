/*
 * POST request that adds the client to a business's loyalty program as a member; the reply is
 * decoded by Gson into a PKVAddClientResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.PKVAddClientResponse;

import org.json.JSONObject;

/**
 * Makes the client a member of the studio's loyalty program.
 */
public class PerkvilleAddClientRequest extends PerkvilleJsonRequest<PKVAddClientResponse> {

    public PerkvilleAddClientRequest(String email, String firstName, String lastName, String locationId,
                                     String businessId, String username, String password,
                                     Response.Listener<PKVAddClientResponse> listener, Response.ErrorListener errorListener) {
        // Although this is a POST, the email, first and last names and location id go in the query
        // string, in this order because of the LinkedHashMap. Any null among them is sent as an
        // empty value, and the path is businesses/<businessId>/members/.
        super(Method.POST, buildFullUri(PerkvilleParams.path(businessId, "members"), PerkvilleParams.of(
                "email", email, "first_name", firstName, "last_name", lastName, "location_id", locationId)),
                listener, errorListener, username, password);
    }

    @Override
    protected PKVAddClientResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), PKVAddClientResponse.class);
    }
}
