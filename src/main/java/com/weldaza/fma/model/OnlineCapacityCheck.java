/*
 * Carries one class's answer on online room. The class id can only be written, and the
 * availability is a Boolean, so null (never set) stays apart from false (no room).
 */
package com.weldaza.fma.model;

/**
 * Whether a class still has room for clients booking online.
 */
public class OnlineCapacityCheck {

    private Integer classInstanceID;
    private Boolean onlineSpaceAvail;

    public OnlineCapacityCheck() {
    }

    public void setClassInstanceID(Integer classInstanceID) {
        this.classInstanceID = classInstanceID;
    }

    public Boolean getOnlineSpaceAvail() {
        return onlineSpaceAvail;
    }

    public void setOnlineSpaceAvail(Boolean onlineSpaceAvail) {
        this.onlineSpaceAvail = onlineSpaceAvail;
    }
}
