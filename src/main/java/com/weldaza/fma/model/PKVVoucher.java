package com.weldaza.fma.model;

import com.google.gson.annotations.SerializedName;

/**
 * A voucher made by redeeming points for a perk, shown at the studio by its code.
 */
public class PKVVoucher {

    /**
     * Read from the JSON key "perk_title".
     */
    @SerializedName("perk_title")
    private String perkTitle;
    private String code;
    private String status;
    /**
     * Kept as the service's text; nothing here parses it into a date.
     */
    private String created;

    public String getPerkTitle() {
        return perkTitle;
    }

    public String getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }
}
