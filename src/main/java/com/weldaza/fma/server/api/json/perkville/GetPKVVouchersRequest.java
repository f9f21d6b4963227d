/*
 * GET request for a member's vouchers at a business, with the email as the only query parameter;
 * the reply is decoded by Gson into a PKVGetVouchersResponse.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.weldaza.fma.model.PKVGetVouchersResponse;

import org.json.JSONObject;

/**
 * Lists the vouchers of the member with the email.
 */
public class GetPKVVouchersRequest extends PerkvilleJsonRequest<PKVGetVouchersResponse> {

    public GetPKVVouchersRequest(String businessId, String email, String username, String password,
                                 Response.Listener<PKVGetVouchersResponse> listener, Response.ErrorListener errorListener) {
        // For business 501 the path is businesses/501/vouchers/, the same collection that
        // PerkvilleRedeemPointsRequest posts to.
        super(Method.GET, buildFullUri(PerkvilleParams.path(businessId, "vouchers"), PerkvilleParams.of("email", email)),
                listener, errorListener, username, password);
    }

    @Override
    protected PKVGetVouchersResponse parseResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), PKVGetVouchersResponse.class);
    }
}
