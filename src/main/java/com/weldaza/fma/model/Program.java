package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A program of the studio's site; its schedule type tells how its sessions are booked: "Class",
 * "Enrollment" or "Appointment".
 */
public class Program implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null when the service gives no id.
     */
    private Integer id;
    private String name;
    /**
     * Holds the service's text as it is sent; nothing here checks that it is one of the three
     * values.
     */
    private String scheduleType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    public String toString() {
        return "Program [id=" + id + ", name=" + name + ", scheduleType=" + scheduleType + "]";
    }
}
