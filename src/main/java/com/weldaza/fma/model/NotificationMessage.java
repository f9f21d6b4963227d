package com.weldaza.fma.model;

import java.util.Date;

/**
 * A message the studio sent to the device.
 */
public class NotificationMessage {

    /**
     * Nothing in this class sets these fields; they are only read.
     */
    private String title;
    private String message;
    private Date sent;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getSent() {
        return sent;
    }
}
