/*
 * Models one appointment as the server returns it, with its action result, times, participants and
 * messages. It is both Serializable and Parcelable. The parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR calls that constructor to rebuild instances.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Appointment implements Serializable, Parcelable {

    /**
     * Action values are compared case-sensitively with equals, so a null or unlisted action makes
     * every isAction check return false.
     */
    protected static final String ACTION_FAILED = "Failed";
    protected static final String ACTION_NONE = "None";
    protected static final String ACTION_BOOKED = "Booked";
    protected static final String ACTION_UPDATED = "Updated";

    /**
     * Java serialization checks this fixed version id when reading an instance back; changing it
     * makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 6998263735264050487L;

    private String action;

    private Long AppointmentID;
    private String status;
    private Date startDateTime;
    private Date endDateTime;
    private String Notes;
    private Boolean staffRequested;
    private Boolean firstAppointment;
    private Program program;
    private SessionType sessionType;
    private Location location;
    private Staff staff;
    private Client client;
    private List<String> messages;

    /**
     * Leaves every field null for the setters to fill.
     */
    public Appointment() {

    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isActionNone() {
        return ACTION_NONE.equals(action);
    }

    /**
     * The server's Booked action is reported as added.
     */
    public boolean isActionAdded() {
        return ACTION_BOOKED.equals(action);
    }

    public boolean isActionUpdated() {
        return ACTION_UPDATED.equals(action);
    }

    public boolean isActionFailed() {
        return ACTION_FAILED.equals(action);
    }

    public Long getAppointmentID() {
        return AppointmentID;
    }

    public void setAppointmentID(Long appointmentID) {
        AppointmentID = appointmentID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public Boolean getStaffRequested() {
        return staffRequested;
    }

    public void setStaffRequested(Boolean staffRequested) {
        this.staffRequested = staffRequested;
    }

    public Boolean getFirstAppointment() {
        return firstAppointment;
    }

    public void setFirstAppointment(Boolean firstAppointment) {
        this.firstAppointment = firstAppointment;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "Appointment [AppointmentID=" + AppointmentID + ", action=" + action + ", status="
                + status + ", startDateTime=" + startDateTime + ", endDateTime=" + endDateTime
                + ", Notes=" + Notes + ", staffRequested=" + staffRequested + ", firstAppointment="
                + firstAppointment + ", program=" + program + ", sessionType=" + sessionType
                + ", location=" + location + ", staff=" + staff + ", client=" + client
                + ", messages=" + messages + "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout. Any field that is added or moved must change
        // the parcel constructor the same way, or later reads pick up the wrong values.
        dest.writeString(this.action);
        // writeValue tags the type, so a null Long or Boolean round-trips as null, which writeLong
        // could not do.
        dest.writeValue(this.AppointmentID);
        dest.writeString(this.status);
        // Dates are written as epoch milliseconds, with -1 standing for null; a Date whose time is
        // exactly -1 ms reads back as null.
        dest.writeLong(startDateTime != null ? startDateTime.getTime() : -1);
        dest.writeLong(endDateTime != null ? endDateTime.getTime() : -1);
        dest.writeString(this.Notes);
        dest.writeValue(this.staffRequested);
        dest.writeValue(this.firstAppointment);
        // Program goes through Java serialization, while the four objects after it are written as
        // Parcelables with no flags.
        dest.writeSerializable(this.program);
        dest.writeParcelable(this.sessionType, 0);
        dest.writeParcelable(this.location, 0);
        dest.writeParcelable(this.staff, 0);
        dest.writeParcelable(this.client, 0);
        // A null list is written so that createStringArrayList returns null when read.
        dest.writeStringList(this.messages);
    }

    protected Appointment(Parcel in) {
        this.action = in.readString();
        // readValue needs a class loader to resolve the type tag, and the cast matches the
        // matching writeValue call.
        this.AppointmentID = (Long) in.readValue(Long.class.getClassLoader());
        this.status = in.readString();
        long tmpStartDateTime = in.readLong();
        this.startDateTime = tmpStartDateTime == -1 ? null : new Date(tmpStartDateTime);
        long tmpEndDateTime = in.readLong();
        this.endDateTime = tmpEndDateTime == -1 ? null : new Date(tmpEndDateTime);
        this.Notes = in.readString();
        this.staffRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.firstAppointment = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.program = (Program) in.readSerializable();
        // Each nested object is read with its own class's loader, in the order it was written.
        this.sessionType = in.readParcelable(SessionType.class.getClassLoader());
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.staff = in.readParcelable(Staff.class.getClassLoader());
        this.client = in.readParcelable(Client.class.getClassLoader());
        // Reads back into a new ArrayList rather than the list instance that was written.
        this.messages = in.createStringArrayList();
    }

    /**
     * Android uses this static CREATOR field to rebuild Parcelable instances; newArray only
     * allocates a typed array of empty slots.
     */
    public static final Parcelable.Creator<Appointment> CREATOR =
            new Parcelable.Creator<Appointment>() {
                @Override
                public Appointment createFromParcel(Parcel source) {
                    return new Appointment(source);
                }

                @Override
                public Appointment[] newArray(int size) {
                    return new Appointment[size];
                }
            };
}
