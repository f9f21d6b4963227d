package com.galrelor.domain.apiModels;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the token service.
 */
public class ErrorCodeResponse {

    @SerializedName("error")
    private String error;
    @SerializedName("error_description")
    private String errorDescription;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
