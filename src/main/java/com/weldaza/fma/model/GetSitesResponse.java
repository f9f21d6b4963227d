package com.weldaza.fma.model;

/**
 * The studio's site as the booking service describes it: the settings the app honours.
 */
public class GetSitesResponse extends BaseMindBodyResponse {

    /**
     * Null until set; read the settings only after checking it.
     */
    private LocationMBOSettings settings;

    public LocationMBOSettings getSettings() {
        return settings;
    }

    public void setSettings(LocationMBOSettings settings) {
        this.settings = settings;
    }
}
