package standin;

import org.w3c.dom.Element;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.SoapSchedule.Appt;
import standin.SoapSchedule.Book;
import standin.SoapSchedule.Visit;

import static standin.Soap.child;
import static standin.Soap.el;
import static standin.Soap.text;
import static standin.SoapSchedule.*;

/**
 * The booking service's appointment calls: the session types, the spans in which the teachers
 * take them (their availability, day by day), the start times, the free resources, and booking
 * and cancelling an appointment.
 */
final class SoapAppointments {

    private SoapAppointments() {
    }

    /** The answer to an appointment action, or null when the action is not one of these. */
    static Soap.Result dispatch(String action, Element req, Site site, Book b, ClientRecord me) {
        switch (action) {
            case "GetSessionTypes": {
                List<String> programs = ints(req, "ProgramIDs");
                StringBuilder sb = new StringBuilder("<SessionTypes>");
                int n = 0;
                for (Map<String, String> st : list(site.sessionTypes)) {
                    if (programs.isEmpty() || programs.contains(st.get("Program"))) {
                        writeSessionType(sb, site, st);
                        n++;
                    }
                }
                return ok(n, sb.append("</SessionTypes>"));
            }
            case "GetBookableItems":
                return bookableItems(site, b, req);
            case "GetActiveSessionTimes": {
                Date from = date(text(req, "StartTime")), to = date(text(req, "EndTime"));
                StringBuilder sb = new StringBuilder("<Times>");
                int n = 0;
                for (long t = from.getTime(); t <= to.getTime(); t += 15 * MINUTE, n++) {
                    el(sb, "DateTime", format(new Date(t)));
                }
                return ok(n, sb.append("</Times>"));
            }
            case "GetResources": {
                List<String> types = ints(req, "SessionTypeIDs");
                Date from = date(text(req, "StartDateTime")), to = date(text(req, "EndDateTime"));
                StringBuilder sb = new StringBuilder("<Resources>");
                int n = 0;
                for (Map<String, String> r : list(site.resources)) {
                    if (!Collections.disjoint(types, split(r.get("SessionTypes"))) && resourceFree(b, r, from, to)) {
                        sb.append("<Resource>");
                        el(sb, "ID", r.get("ID"));
                        el(sb, "Name", r.get("Name"));
                        sb.append("</Resource>");
                        n++;
                    }
                }
                return ok(n, sb.append("</Resources>"));
            }
            case "AddOrUpdateAppointments":
                return me == null ? Soap.Result.fail("InvalidCredentials", Soap.NO_CLIENT, "No client is signed in")
                        : addOrUpdateAppointment(site, b, me, child(child(req, "Appointments"), "Appointment"));
            default:
                return null;
        }
    }

    /** A ScheduleItem per teacher's availability, session type and day in the range. */
    private static Soap.Result bookableItems(Site site, Book b, Element req) {
        List<String> types = ints(req, "SessionTypeIDs"), staff = ints(req, "StaffIDs");
        Date from = dayStart(date(text(req, "StartDate"))), to = dayEnd(date(text(req, "EndDate")));
        StringBuilder sb = new StringBuilder("<ScheduleItems>");
        int n = 0;
        for (Calendar day = calendar(from); !day.getTime().after(to); day.add(Calendar.DATE, 1)) {
            for (Map<String, String> a : list(site.availability)) {
                if (!a.get("Days").contains(String.valueOf(isoDay(day))) || !(staff.isEmpty() || staff.contains(a.get("Staff")))) {
                    continue;
                }
                for (String type : split(a.get("SessionTypes"))) {
                    Map<String, String> st = find(list(site.sessionTypes), x -> x.get("ID").equals(type));
                    Date start = at(day.getTime(), a.get("From")), end = at(day.getTime(), a.get("To"));
                    Date bookableEnd = new Date(end.getTime() - num(st, "Minutes", 0) * MINUTE);
                    if (types.contains(type) && bookableEnd.after(new Date())) {
                        sb.append("<ScheduleItem>");
                        el(sb, "ID", a.get("ID"));
                        writeStaff(sb, site, a.get("Staff"));
                        writeSessionType(sb, site, st);
                        el(sb, "StartDateTime", format(start));
                        el(sb, "EndDateTime", format(end));
                        el(sb, "BookableEndDateTime", format(bookableEnd));
                        writeLocation(sb, site, a.get("Location"));
                        sb.append("</ScheduleItem>");
                        n++;
                    }
                }
            }
        }
        return ok(n, sb.append("</ScheduleItems>"));
    }

    /** Books an appointment, or cancels one when the Appointment names its ID and Execute. */
    private static Soap.Result addOrUpdateAppointment(Site site, Book b, ClientRecord me, Element sent) {
        Appt a;
        String error = null, action;
        if (text(sent, "ID") != null) {
            action = "Updated";
            boolean late = "latecancel".equalsIgnoreCase(text(sent, "Execute"));
            a = find(b.appointments, x -> String.valueOf(x.id).equals(text(sent, "ID")) && x.client.equals(me.id)
                    && !x.status.endsWith("Cancelled"));
            Visit v = a == null ? null : find(b.visits, x -> x.appt == a);
            if (a == null) {
                error = "The appointment " + text(sent, "ID") + " does not exist";
            } else if (!a.start.after(new Date())) {
                error = "This Appointment has no associated visit that can still be canceled";
            } else if (insideLateCancelWindow(site, a.start) && !late) {
                error = "This Appointment is outside of cancelation window.";
            } else if (insideLateCancelWindow(site, a.start)) {
                a.status = "LateCancelled";
                v.lateCancelled = true;
            } else {
                a.status = "Cancelled";
                b.visits.remove(v);
                refund(v.service);
            }
        } else {
            action = "Booked";
            a = new Appt();
            a.client = me.id;
            a.notes = text(sent, "Notes");
            a.sessionType = find(list(site.sessionTypes), x -> x.get("ID").equals(text(child(sent, "SessionType"), "ID")));
            a.staff = find(list(site.staff), x -> x.get("ID").equals(text(child(sent, "Staff"), "ID")));
            a.location = find(list(site.locations), x -> x.get("ID").equals(text(child(sent, "Location"), "ID")));
            Element resource = child(child(sent, "Resources"), "Resource");
            a.resource = resource == null ? null : find(list(site.resources), x -> x.get("ID").equals(text(resource, "ID")));
            a.start = date(text(sent, "StartDateTime"));
            a.end = a.sessionType == null || a.start == null ? a.start : new Date(a.start.getTime() + num(a.sessionType, "Minutes", 0) * MINUTE);
            Map<String, String> service = a.sessionType == null ? null : service(site, me.id, a.sessionType.get("Program"));
            if (a.sessionType == null || a.staff == null || a.location == null || a.start == null) {
                error = "SessionType, Staff, Location and StartDateTime are required.";
            } else if (!a.start.after(new Date()) || find(list(site.availability), x -> x.get("Staff").equals(a.staff.get("ID"))
                    && split(x.get("SessionTypes")).contains(a.sessionType.get("ID")) && x.get("Location").equals(a.location.get("ID"))
                    && x.get("Days").contains(String.valueOf(isoDay(calendar(a.start))))
                    && !a.start.before(at(a.start, x.get("From"))) && !a.end.after(at(a.start, x.get("To")))) == null) {
                error = "AppointmentScheduleID - The AppointmentScheduleID is required.";
            } else if (find(b.appointments, x -> x.staff == a.staff && !x.status.endsWith("Cancelled")
                    && overlaps(x.start, x.end, a.start, a.end)) != null) {
                error = a.staff.get("Name") + " is Already booked at this time";
            } else if (find(b.visits, x -> x.client.equals(me.id) && !x.lateCancelled && overlaps(x.start(), x.end(), a.start, a.end)) != null) {
                error = "Client is Already booked at this time";
            } else if (a.resource != null && !resourceFree(b, a.resource, a.start, a.end)) {
                error = a.resource.get("Name") + " is Already booked at this time";
            } else if (service == null) {
                error = a.sessionType.get("Name") + " Needs payment before it can be booked";
            } else {
                a.id = b.nextAppointment++;
                a.status = "true".equals(setting(site, "ApptDirectConfirm", "true")) ? "Booked" : "Requested";
                b.appointments.add(a);
                addVisit(b, me.id, null, a, service);
            }
        }
        StringBuilder sb = new StringBuilder("<Appointments><Appointment>");
        el(sb, "Action", error != null ? "Failed" : action);
        if (a != null) {
            el(sb, "ID", a.id == 0 ? null : String.valueOf(a.id));
            el(sb, "Status", a.status);
            el(sb, "StartDateTime", format(a.start));
            el(sb, "EndDateTime", format(a.end));
            el(sb, "Notes", a.notes);
            el(sb, "StaffRequested", "true");
            if (a.sessionType != null) {
                writeProgram(sb, program(site, a.sessionType.get("Program")));
                writeSessionType(sb, site, a.sessionType);
            }
            if (a.location != null) {
                writeLocation(sb, site, a.location.get("ID"));
            }
            if (a.staff != null) {
                writeStaff(sb, site, a.staff.get("ID"));
            }
            sb.append("<Client>");
            el(sb, "ID", me.id);
            sb.append("</Client>");
        }
        sb.append("<Messages>");
        if (error != null) {
            el(sb, "string", error);
        }
        sb.append("</Messages></Appointment></Appointments>");
        Soap.Result r = error != null ? Soap.Result.fail(FAILED_ACTION, Soap.FAILED, error) : ok(1, new StringBuilder());
        r.body.append(sb);
        return r;
    }

    private static boolean resourceFree(Book b, Map<String, String> r, Date from, Date to) {
        return find(b.appointments, x -> x.resource == r && !x.status.endsWith("Cancelled") && overlaps(x.start, x.end, from, to)) == null;
    }

    private static void writeSessionType(StringBuilder sb, Site site, Map<String, String> st) {
        sb.append("<SessionType>");
        el(sb, "ID", st.get("ID"));
        el(sb, "Name", st.get("Name"));
        el(sb, "Description", st.get("Description"));
        el(sb, "DefaultTimeLength", st.get("Minutes"));
        el(sb, "ProgramID", st.get("Program"));
        el(sb, "ProgramName", program(site, st.get("Program")).get("Name"));
        sb.append("</SessionType>");
    }
}
