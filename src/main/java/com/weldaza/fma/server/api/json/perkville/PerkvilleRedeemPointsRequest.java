/*
 * POST request that spends a member's points on a perk; the reply is decoded by Gson into a
 * PKVRedeemPointsResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

import org.json.JSONObject;

/**
 * Redeems the member's points for a perk; the service makes a voucher for it.
 */
public class PerkvilleRedeemPointsRequest extends PerkvilleJsonRequest<PKVRedeemPointsResponse> {

    public PerkvilleRedeemPointsRequest(String email, String perkId, String locationId, String businessId,
                                        String username, String password,
                                        Response.Listener<PKVRedeemPointsResponse> listener, Response.ErrorListener errorListener) {
        // The email, perk id and location id go in the query string in that order, with null sent
        // empty. The path is the vouchers collection that GetPKVVouchersRequest reads, e.g.
        // businesses/501/vouchers/.
        super(Method.POST, buildFullUri(PerkvilleParams.path(businessId, "vouchers"), PerkvilleParams.of(
                "email", email, "perk_id", perkId, "location_id", locationId)),
                listener, errorListener, username, password);
    }

    @Override
    protected PKVRedeemPointsResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), PKVRedeemPointsResponse.class);
    }
}
