/*
 * GET request for an owner's studios that reads each entry of the reply's "gyms" array into a Gym,
 * in the reply's order.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.model.Gym;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the studios of an owner from the studio app service.
 */
public class GetGymsRequest extends FmaRequest<ArrayList<Gym>> {

    public GetGymsRequest(String ownerId, Response.Listener<ArrayList<Gym>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildFullUri("/api/owners/" + ownerId + "/gyms"), listener, errorListener);
    }

    @Override
    protected ArrayList<Gym> parseResponse(String json) throws JSONException {
        // A reply without a "gyms" array throws JSONException, so no partial list is returned.
        JSONArray gymsArray = new JSONObject(json).getJSONArray("gyms");
        ArrayList<Gym> gyms = new ArrayList<>(gymsArray.length());
        for (int i = 0; i < gymsArray.length(); i++) {
            JSONObject gymObject = gymsArray.getJSONObject(i);
            Gym gym = new Gym();
            // The id, studioid and name fields are required: getString and getInt throw when one
            // is missing, and getInt also throws when studioid is not a number.
            gym.setId(gymObject.getString("id"));
            gym.setStudioID(gymObject.getInt("studioid"));
            gym.setName(gymObject.getString("name"));
            // The country and state fields are optional: optString returns an empty string when
            // one is absent.
            gym.setCountry(gymObject.optString("country"));
            gym.setState(gymObject.optString("state"));
            gyms.add(gym);
        }
        return gyms;
    }
}
