package com.galrelor.android.util.api.service.oauth;

import com.android.volley.Response;
import com.galrelor.android.util.TaskCallback;

/**
 * Owner of a token refresh, which other services wait for before sending their requests.
 */
public interface TokenRefreshDelegate {

    void addTokenRefreshCompleteCallback(TaskCallback<OAuthAccessToken> callback);

    boolean shouldQueueRequests();

    void getUpdatedToken(Response.Listener<OAuthAccessToken> tokenCallback, Response.ErrorListener failureCallback);
}
