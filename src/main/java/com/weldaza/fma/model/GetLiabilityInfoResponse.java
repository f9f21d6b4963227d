/*
 * Carries the site's liability settings as a single object that is null until set, so check for
 * null before asking whether the release is enabled.
 */
package com.weldaza.fma.model;

/**
 * The site's liability release settings.
 */
public class GetLiabilityInfoResponse extends BaseMindBodyResponse {

    private LiabilityInfo liabilityInfo;

    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    public void setLiabilityInfo(LiabilityInfo liabilityInfo) {
        this.liabilityInfo = liabilityInfo;
    }
}
