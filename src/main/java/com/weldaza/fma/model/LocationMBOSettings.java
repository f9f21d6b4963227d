/*
 * Stores four settings of the studio's site read from the booking service: a locale string and
 * three flags, each with a plain getter and setter that do no checking. The flags are primitives,
 * so each reads false until it is set, and the locale reads null. Every getter, the boolean ones
 * included, uses the get prefix.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The booking service's settings of the studio's site that the app honours.
 */
public class LocationMBOSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String studioLocale;
    private boolean useRegionCurrency;
    private boolean apptDirectConfirm;
    private boolean subsInRed;

    public String getStudioLocale() {
        return studioLocale;
    }

    public void setStudioLocale(String studioLocale) {
        this.studioLocale = studioLocale;
    }

    public boolean getUseRegionCurrency() {
        return useRegionCurrency;
    }

    public void setUseRegionCurrency(boolean useRegionCurrency) {
        this.useRegionCurrency = useRegionCurrency;
    }

    public boolean getApptDirectConfirm() {
        return apptDirectConfirm;
    }

    public void setApptDirectConfirm(boolean apptDirectConfirm) {
        this.apptDirectConfirm = apptDirectConfirm;
    }

    public boolean getSubsInRed() {
        return subsInRed;
    }

    public void setSubsInRed(boolean subsInRed) {
        this.subsInRed = subsInRed;
    }
}
