/*
 * POST request that registers a device and client for a studio's messages, and returns the reply
 * body as plain text.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the studio app service which device, and which client on it, gets a studio's messages.
 */
public class RegisterDeviceRequest extends FmaRequest<String> {

    private final Map<String, String> params = new HashMap<>();

    public RegisterDeviceRequest(String gymId, String clientId, String deviceId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, buildFullUri("/api/gyms/" + gymId + "/devices"), listener, errorListener);
        // Volley reads these values through getParams when it builds the form-encoded POST body,
        // which happens after the constructor has filled them.
        params.put("clientid", clientId);
        params.put("deviceid", deviceId);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected String parseResponse(String json) {
        // The body is returned without parsing.
        return json;
    }
}
