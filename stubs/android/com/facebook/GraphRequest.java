// Stand-in for the Facebook SDK's Graph API request: there is no Graph API here, so it answers
// with no profile, which the caller treats as a failed request.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    /**
     * Calls back before returning; the Facebook SDK calls back later, after a network request.
     */
    public void executeAsync() {
        callback.onCompleted(null, new GraphResponse());
    }
}
