/*
 * GET request for the promotions of one promotion group, read by Gson from the "promos" array of
 * the reply.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.model.Promo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the promotions of one of the studio's promotion groups.
 */
public class GetPromosRequest extends FmaRequest<List<Promo>> {

    public GetPromosRequest(String gymId, String promosGroupId, Response.Listener<List<Promo>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildFullUri("/api/gyms/" + gymId + "/promo_groups/" + promosGroupId + "/promos"), listener, errorListener);
    }

    @Override
    protected List<Promo> parseResponse(String json) throws JSONException {
        // The array is turned back into text so that Gson can parse it. A missing "promos" array
        // throws JSONException.
        String promos = new JSONObject(json).getJSONArray("promos").toString();
        // The anonymous TypeToken keeps the List<Promo> element type that erasure would otherwise
        // lose.
        return new Gson().fromJson(promos, new TypeToken<List<Promo>>() { }.getType());
    }
}
