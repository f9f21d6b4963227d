package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A schedule tab of the studio: its title, the kind of schedule it lists (classes, enrollments or
 * appointments) and the programs it covers, as a comma-separated list of program ids.
 */
public class MBOTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String scheduleType;
    /**
     * This is one string, such as "12,15", not a list; split it on commas to get the ids.
     */
    private String programIDs;

    /**
     * Fields are set only here, since the tab has no setters.
     */
    public MBOTab(int id, String name, String scheduleType, String programIDs) {
        this.id = id;
        this.name = name;
        this.scheduleType = scheduleType;
        this.programIDs = programIDs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public String getProgramIDs() {
        return programIDs;
    }
}
