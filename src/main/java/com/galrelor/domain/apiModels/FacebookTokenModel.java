package com.galrelor.domain.apiModels;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request made with a Facebook access token.
 */
public class FacebookTokenModel {

    @SerializedName("token")
    private final String token;
    @SerializedName("scope")
    private final String scope;
    @SerializedName("grant_type")
    private final String grantType;

    public FacebookTokenModel(String token, String scope, String grantType) {
        this.token = token;
        this.scope = scope;
        this.grantType = grantType;
    }
}
