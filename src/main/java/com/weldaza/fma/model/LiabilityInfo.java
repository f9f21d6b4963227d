package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Whether the site asks new clients to agree to a liability release, and its text (HTML).
 */
public class LiabilityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it reads false when unset and no release is asked.
     */
    private boolean enabled;
    /**
     * HTML text; nothing ties it to enabled, so it may be null even when enabled is true.
     */
    private String liabilityCopy;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLiabilityCopy() {
        return liabilityCopy;
    }

    public void setLiabilityCopy(String liabilityCopy) {
        this.liabilityCopy = liabilityCopy;
    }
}
