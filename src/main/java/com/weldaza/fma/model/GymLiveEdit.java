package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The studio's web schedule pages, used instead of the in-app booking when live edit is on.
 */
public class GymLiveEdit implements Serializable {

    /**
     * Part of the serialized form; keep it fixed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No setters here, so these fields stay null unless written directly; check each URL before
     * opening it.
     */
    private String scheduleURL;
    private String scheduleDirectURL;
    private String buttonName;

    public String getScheduleURL() {
        return scheduleURL;
    }

    public String getScheduleDirectURL() {
        return scheduleDirectURL;
    }

    /**
     * @return the label of the class detail's button that opens the page
     */
    public String getButtonName() {
        return buttonName;
    }
}
