/*
 * POST request that invites a friend's email to a business's loyalty program for a member; the
 * reply is decoded by Gson into a PKVGenericResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.PKVGenericResponse;

import org.json.JSONObject;

/**
 * Invites a friend, by email, to the studio's loyalty program on behalf of the member.
 */
public class PerkvilleInviteRequest extends PerkvilleJsonRequest<PKVGenericResponse> {

    public PerkvilleInviteRequest(String email, String friendEmail, String locationId, String businessId,
                                  String username, String password,
                                  Response.Listener<PKVGenericResponse> listener, Response.ErrorListener errorListener) {
        // The member's email, the friend's email and the location id go in the query string, in
        // that order, with null sent empty. For business 501 the path is
        // businesses/501/invitations/.
        super(Method.POST, buildFullUri(PerkvilleParams.path(businessId, "invitations"), PerkvilleParams.of(
                "email", email, "friend_email", friendEmail, "location_id", locationId)),
                listener, errorListener, username, password);
    }

    @Override
    protected PKVGenericResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), PKVGenericResponse.class);
    }
}
