package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a password token request.
 */
public class TokenModel {

    @SerializedName("username")
    private final String username;
    @SerializedName("password")
    private final String password;
    @SerializedName("scope")
    private final String scope;
    @SerializedName("grant_type")
    private final String grantType;

    public TokenModel(String username, String password, String scope, String grantType) {
        this.username = username;
        this.password = password;
        this.scope = scope;
        this.grantType = grantType;
    }
}
