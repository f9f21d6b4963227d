/*
 * Turns class data into calendar events and either inserts them into the first calendar the app
 * may write to or deletes them by title and start time, reporting through a dialog or a listener.
 * The List<ClassData> overloads map the classes through toCalendarData and then call the
 * CalendarData overloads, which do the provider work through the context's ContentResolver.
 * setToMidnight and setToMaximumTimeOfDay move a Calendar, in place, to the two ends of its day.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.Html;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Day bounds for calendars, and classes or appointments written to (or removed from) the device's
 * first writable calendar. Callers hold the WRITE_CALENDAR permission.
 */
public class CalendarHelper {

    /** What an event is made of: a title, a place (may be null) and the times. */
    public static class CalendarData {
        private String title;
        private String location;
        private Date startTime;
        private Date endTime;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Keeps the date and time zone and zeroes the time fields, so 14:35:10.250 becomes
     * 00:00:00.000 on the same day.
     */
    public static void setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Uses each field's actual maximum, giving 23:59:59.999 on a Gregorian calendar, the last
     * instant of the same day; together with setToMidnight this spans the whole day.
     */
    public static void setToMaximumTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /** Adds the classes, then tells the outcome in a dialog whose button calls the listener. */
    public static void addClassesToCalendar(Context context, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        addClassesToCalendar(toCalendarData(classes), listener, context);
    }

    /**
     * Inserts one event per entry and stops at the first failed insert. Events already inserted
     * stay, yet the error dialog is shown. With no writable calendar nothing is inserted, and with
     * a calendar an empty list counts as success.
     */
    public static void addClassesToCalendar(List<CalendarData> events, DialogInterface.OnClickListener listener, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Long calendarId = findWritableCalendarId(resolver);
        boolean added = calendarId != null;
        // The loop runs only while added is true, so a missing calendar skips it and a null insert
        // URI ends it.
        for (int i = 0; added && i < events.size(); i++) {
            CalendarData event = events.get(i);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            if (!ApplicationConstants.CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS && event.getLocation() != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            }
            // DTSTART and DTEND are epoch milliseconds; both times must be non-null, or getTime
            // throws a NullPointerException.
            values.put(CalendarContract.Events.DTSTART, event.getStartTime().getTime());
            values.put(CalendarContract.Events.DTEND, event.getEndTime().getTime());
            // The provider needs a time zone to insert an event; the device default is stored.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            added = resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null;
        }
        // The context must be an Activity because the dialog helper is built on one; any other
        // context throws a ClassCastException here.
        DialogHelper dialogHelper = new DialogHelper((Activity) context);
        if (added) {
            dialogHelper.showSuccessDialog(context.getString(R.string.calendar_event_added), listener);
        } else {
            dialogHelper.showErrorDialog(new Exception(context.getString(R.string.calendar_event_not_added)), listener);
        }
    }

    /** Deletes the events of these classes (same title and start), then calls the listener at once. */
    public static void removeClassesFromCalendar(Context context, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        removeClassesFromCalendar(toCalendarData(classes), context, listener);
    }

    /**
     * In every calendar, deletes each event whose title and start millis match, including events
     * the user created with the same values. The number of deleted rows is not checked.
     */
    public static void removeClassesFromCalendar(List<CalendarData> events, Context context, DialogInterface.OnClickListener listener) {
        ContentResolver resolver = context.getContentResolver();
        for (CalendarData event : events) {
            resolver.delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                    new String[]{event.getTitle(), String.valueOf(event.getStartTime().getTime())});
        }
        if (listener != null) {
            // Called with a null dialog and which 0, even when nothing was deleted, so listeners
            // must not rely on either argument.
            listener.onClick(null, 0);
        }
    }

    private static List<CalendarData> toCalendarData(List<ClassData> classes) {
        List<CalendarData> events = new ArrayList<>();
        for (ClassData classData : classes) {
            CalendarData event = new CalendarData();
            // Html.fromHtml turns markup and entities in the class name into plain text, so "Yoga
            // &amp; Core" becomes "Yoga & Core".
            event.setTitle(Html.fromHtml(classData.getClassDescription().getName()).toString());
            Location location = classData.getLocation();
            if (location != null) {
                // When there is a second address line, the place reads "address, address2"; when
                // that line is null or empty, the first line stands alone.
                event.setLocation(location.getAddress2() != null && !location.getAddress2().isEmpty()
                        ? String.format("%s, %s", location.getAddress(), location.getAddress2()) : location.getAddress());
            }
            event.setStartTime(classData.getStartDateTime());
            event.setEndTime(classData.getEndDateTime());
            events.add(event);
        }
        return events;
    }

    private static Long findWritableCalendarId(ContentResolver resolver) {
        // Asks for the _ID of calendars whose access level is at least contributor, meaning the
        // app may add events to them. No sort order is given, so "first" is whatever order the
        // provider returns.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Returns null when no calendar matched; the cursor is closed in either case.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
