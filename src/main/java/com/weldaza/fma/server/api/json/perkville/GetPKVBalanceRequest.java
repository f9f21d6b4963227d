/*
 * GET request to the loyalty service for the member with an email, sent as the only query
 * parameter; the reply is decoded by Gson into a GetBalanceResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.GetBalanceResponse;

import org.json.JSONObject;

/**
 * Fetches the loyalty account (balance, name, active) of the member with the email.
 */
public class GetPKVBalanceRequest extends PerkvilleJsonRequest<GetBalanceResponse> {

    public GetPKVBalanceRequest(String businessId, String email, String username, String password,
                                Response.Listener<GetBalanceResponse> listener, Response.ErrorListener errorListener) {
        // The path becomes businesses/<businessId>/members/. A null email is sent as an empty
        // value, and the username and password go to the base request.
        super(Method.GET, buildFullUri(PerkvilleParams.path(businessId, "members"), PerkvilleParams.of("email", email)),
                listener, errorListener, username, password);
    }

    @Override
    protected GetBalanceResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), GetBalanceResponse.class);
    }
}
