package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token refresh request.
 */
public class RefreshTokenModel {

    @SerializedName("grant_type")
    private final String grantType = "refresh_token";
    @SerializedName("refresh_token")
    private final String refreshToken;

    public RefreshTokenModel(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
