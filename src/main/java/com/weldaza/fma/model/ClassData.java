/*
 * Models one class session and derives how the client may use it. getClassState walks the class's
 * flags, dates and booking counts in a fixed order to pick one ClassRowState. hasFailedAction and
 * hasNeedsPaymentError read the outcome fields set after a booking request. setClassData
 * overwrites this object from another, copying the three lists so later edits to either side stay
 * apart, while every other referenced object stays shared.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import com.weldaza.fma.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A class on a day: its description, teacher, place and how it can be booked; after a booking
 * request, the outcome for it (action, messages and the clients' messages). Parcelled as its
 * serialized form.
 */
public class ClassData extends SerializableParcelable {

    /**
     * Fixed so that serialized forms stay readable after compatible field changes; changing it
     * makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Matched exactly against action, so only this spelling marks a failed booking.
     */
    private static final String ACTION_FAILED = "Failed";

    /** How the client can use a class, derived from its flags, counts and the client's place. */
    public enum ClassRowState {
        AVAILABLE, HAS_WAITLIST, RESERVED, WAITLISTED, NOT_BOOKABLE, FULL, CANCELED, NOT_AVAILABLE
    }

    private Integer id;
    private Integer classScheduleId;
    private Date startDateTime;
    private Date endDateTime;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    private boolean isCanceled;
    private boolean isAvailable;
    private boolean isWaitlistAvailable;
    private boolean isEnrolled;
    /**
     * Starts true, so a class never given an active flag is not ruled unavailable on that ground.
     */
    private boolean active = true;
    private Integer maxCapacity;
    private Integer webCapacity;
    private Integer totalBooked;
    private Integer webBooked;
    /**
     * The list fields start empty rather than null, which setClassData's copies and
     * hasNeedsPaymentError depend on.
     */
    private List<Visit> visits = new ArrayList<>();
    private WaitlistEntry waitlistEntry;
    private String action;
    private List<String> messages = new ArrayList<>();
    private List<Client> clients = new ArrayList<>();

    public ClassData() {
    }

    /** Copies every field of another class. */
    public void setClassData(ClassData other) {
        id = other.id;
        classScheduleId = other.classScheduleId;
        startDateTime = other.startDateTime;
        endDateTime = other.endDateTime;
        classDescription = other.classDescription;
        staff = other.staff;
        location = other.location;
        isCanceled = other.isCanceled;
        isAvailable = other.isAvailable;
        isWaitlistAvailable = other.isWaitlistAvailable;
        isEnrolled = other.isEnrolled;
        active = other.active;
        maxCapacity = other.maxCapacity;
        webCapacity = other.webCapacity;
        totalBooked = other.totalBooked;
        webBooked = other.webBooked;
        // Each list is copied into a new ArrayList, so later adds or removes on one object leave
        // the other's lists untouched; the elements themselves are shared.
        visits = new ArrayList<>(other.visits);
        waitlistEntry = other.waitlistEntry;
        action = other.action;
        messages = new ArrayList<>(other.messages);
        clients = new ArrayList<>(other.clients);
    }

    public ClassRowState getClassState() {
        // Passing true means the NOT_BOOKABLE branch is never reached, so this overload never
        // returns NOT_BOOKABLE.
        return getClassState(true);
    }

    /**
     * Canceled, then the client's own place (reserved or waitlisted), then whether the app may book
     * at all, then room: a full class offers its waitlist when it has one.
     */
    public ClassRowState getClassState(boolean allowMobileSignup) {
        // Order matters here. A canceled class reads CANCELED even when the client is enrolled. An
        // enrolled or waitlisted class whose start has passed still reads RESERVED or WAITLISTED,
        // because the past-start test comes after both.
        if (isCanceled) {
            return ClassRowState.CANCELED;
        } else if (isEnrolled) {
            return ClassRowState.RESERVED;
        } else if (waitlistEntry != null) {
            return ClassRowState.WAITLISTED;
        } else if (!active || (startDateTime != null && startDateTime.before(new Date()))) {
            return ClassRowState.NOT_AVAILABLE;
        } else if (!allowMobileSignup) {
            return ClassRowState.NOT_BOOKABLE;
        } else if (isFull() || !isAvailable) {
            return isWaitlistAvailable ? ClassRowState.HAS_WAITLIST : ClassRowState.FULL;
        }
        return ClassRowState.AVAILABLE;
    }

    private boolean isFull() {
        // Full when either pair reaches its cap: webBooked 5 of webCapacity 5 is full even when
        // totalBooked is 12 of maxCapacity 20. A pair holding any null is ignored, so a class with
        // no counts is never full.
        return (totalBooked != null && maxCapacity != null && totalBooked >= maxCapacity)
                || (webBooked != null && webCapacity != null && webBooked >= webCapacity);
    }

    /**
     * True only when all four counts are set, the case in which isFull can compare both pairs.
     */
    public boolean hasCapacityInfo() {
        return maxCapacity != null && webCapacity != null && totalBooked != null && webBooked != null;
    }

    /** A class whose time is not set yet starts and ends at midnight. */
    public boolean isClassTimeTBD() {
        return Visit.isMidnight(startDateTime) && Visit.isMidnight(endDateTime);
    }

    public boolean hasFailedAction() {
        // A null action gives false.
        return ACTION_FAILED.equals(action);
    }

    /** Whether a message of the class or its first client says the client has nothing to pay with. */
    public boolean hasNeedsPaymentError() {
        // Gathers the messages into a new list, so adding the client's messages leaves the class's
        // own list unchanged; only the first client's messages are looked at.
        List<String> all = new ArrayList<>(messages);
        if (!clients.isEmpty() && clients.get(0).getMessages() != null) {
            all.addAll(clients.get(0).getMessages());
        }
        for (String message : all) {
            // Each message is mapped to a string resource by AddClientsToClassesResponse, and the
            // first one that maps to the no-payment-options string ends the search with true.
            if (AddClientsToClassesResponse.convertMessageToStringResource(message) == R.string.class_error_no_payment_options) {
                return true;
            }
        }
        return false;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getClassScheduleId() {
        return classScheduleId;
    }

    public void setClassScheduleId(Integer classScheduleId) {
        this.classScheduleId = classScheduleId;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public void setClassDescription(ClassDescription classDescription) {
        this.classDescription = classDescription;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setIsCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public boolean getIsWaitlistAvailable() {
        return isWaitlistAvailable;
    }

    public void setIsWaitlistAvailable(boolean isWaitlistAvailable) {
        this.isWaitlistAvailable = isWaitlistAvailable;
    }

    public void setIsEnrolled(boolean isEnrolled) {
        this.isEnrolled = isEnrolled;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMaxCapacity(Integer maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public void setWebCapacity(Integer webCapacity) {
        this.webCapacity = webCapacity;
    }

    public void setTotalBooked(Integer totalBooked) {
        this.totalBooked = totalBooked;
    }

    public void setWebBooked(Integer webBooked) {
        this.webBooked = webBooked;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        // Keeps the caller's list, not a copy, so later changes to that list show here.
        this.visits = visits;
    }

    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    public void setWaitlistEntry(WaitlistEntry waitlistEntry) {
        this.waitlistEntry = waitlistEntry;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    @Override
    public String toString() {
        // Omits the capacity counts, the waitlist entry, the messages and the clients.
        return "ClassData [id=" + id + ", classDescription=" + classDescription + ", start=" + startDateTime
                + ", isAvailable=" + isAvailable + ", isEnrolled=" + isEnrolled + ", action=" + action + "]";
    }

    /**
     * Android reads this static field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<ClassData> CREATOR = creator(ClassData.class);
}
