package com.weldaza.fma.model;

import java.util.ArrayList;

/**
 * One page of the device's messages, with the number of messages on all pages.
 */
public class GetAndroidMessagesResponse {

    /**
     * Counts messages on all pages; compare it with messages.size() to tell whether more pages
     * remain.
     */
    private int total;
    private ArrayList<NotificationMessage> messages = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public ArrayList<NotificationMessage> getMessages() {
        return messages;
    }
}
