package com.galrelor.android.util.api.service.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth 2 token as answered by the token service. The expiration is not sent: timeStamp() derives
 * it from expires_in when the token arrives, and it is kept when the token is stored as JSON.
 */
public class OAuthAccessToken {

    /**
     * A token this close to its expiration already needs a refresh.
     */
    private static final long REFRESH_MARGIN_MS = 60 * 1000;

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("expiration")
    private Long expiration;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @return the expiration time in milliseconds since the epoch, null until timeStamp() runs
     */
    public Long getExpiration() {
        return expiration;
    }

    public void timeStamp() {
        expiration = System.currentTimeMillis() + expiresIn * 1000;
    }

    public boolean needsRefresh() {
        return expiration == null || System.currentTimeMillis() >= expiration - REFRESH_MARGIN_MS;
    }
}
