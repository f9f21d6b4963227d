package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The spans in which a session type can be booked: one schedule item per teacher and day.
 */
public class GetBookableItemsResponse extends BaseMindBodyResponse {

    /**
     * One item per teacher and day, so a day can appear several times; starts empty.
     */
    private List<ScheduleItem> scheduleItems = new ArrayList<>();

    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    public void setScheduleItems(List<ScheduleItem> scheduleItems) {
        this.scheduleItems = scheduleItems;
    }
}
