package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A pricing option the client bought: the sessions it holds and the dates it is good between.
 */
public class ClientService implements Serializable {

    /**
     * Part of the serialized form; changing it makes instances written before unreadable, with
     * InvalidClassException on read.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * The by-date comparator in GetClientServicesResponse puts items with a null payment date
     * first.
     */
    private Date paymentDate;
    private Date activeDate;
    private Date expirationDate;
    private int count;
    /**
     * Sessions left out of count; nothing here keeps it within 0..count.
     */
    private int remaining;
    /**
     * Stored as given, not worked out from the dates or remaining; changing those leaves it as it
     * was.
     */
    private boolean current;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The day it was paid; null when it was not bought (given by the studio). */
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /** The number of sessions it gave. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    /** True while it can pay for a session: active, not expired and with sessions left. */
    public boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
