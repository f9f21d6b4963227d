/*
 * Keeps one site's class calendar in memory and answers the site, class, waitlist and visit calls
 * against it. book builds the Book once, on first use, from each class schedule's From..To day
 * offsets (counted from today) and its weekday list, then replays the seeded bookings as visits.
 * Every later call changes that same Book, so bookings, cancellations and waitlist moves last only
 * as long as the Site object. Booking takes a session from one of the client's pricing options
 * through service, and a cancellation outside the late window gives it back through refund.
 */
package standin;

import org.w3c.dom.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Soap.child;
import static standin.Soap.children;
import static standin.Soap.el;
import static standin.Soap.esc;
import static standin.Soap.text;

/**
 * The booking service's site, class, client-schedule and appointment calls, against the site's
 * seed: classes are made from the class schedules relative to the day the Store was seeded, then
 * booked, cancelled and waitlisted by the clients; appointments are booked in the teachers'
 * availability. Booking needs a service of the client's for the program.
 */
final class SoapSchedule {

    static final String FAILED_ACTION = "FailedAction";
    static final long MINUTE = 60000L;

    private SoapSchedule() {
    }

    /** What the clients did at a site: the classes and their bookings, waitlists and appointments. */
    static final class Book {
        final List<Cls> classes = new ArrayList<>();
        final List<Visit> visits = new ArrayList<>();
        final List<Appt> appointments = new ArrayList<>();
        long nextVisit = 900001;
        int nextWaitlistEntry = 5001, nextAppointment = 7001;
    }

    static final class Cls {
        int id;
        Map<String, String> schedule;
        Date start, end;
        boolean canceled;
        final List<String[]> waitlist = new ArrayList<>(); // {entry id, client id}
    }

    static final class Visit {
        long id;
        String client;
        Cls cls;
        Appt appt;
        boolean signedIn, lateCancelled, unpaid;
        Map<String, String> service;

        Date start() {
            return cls != null ? cls.start : appt.start;
        }

        Date end() {
            return cls != null ? cls.end : appt.end;
        }
    }

    static final class Appt {
        int id;
        String client, notes, status;
        Map<String, String> sessionType, staff, location, resource;
        Date start, end;
    }

    /** The answer to a site, class, visit or appointment action; null when the action is not one of these. */
    static Soap.Result dispatch(String action, Element req, Site site, ClientRecord me) {
        Book b = book(site);
        Soap.Result appointments = SoapAppointments.dispatch(action, req, site, b, me);
        if (appointments != null) {
            return appointments;
        }
        switch (action) {
            case "GetPrograms": {
                boolean onlineOnly = "true".equals(text(req, "OnlineOnly"));
                StringBuilder sb = new StringBuilder("<Programs>");
                int n = 0;
                for (Map<String, String> p : list(site.programs)) {
                    if (!onlineOnly || !"false".equals(p.get("Online"))) {
                        writeProgram(sb, p);
                        n++;
                    }
                }
                return ok(n, sb.append("</Programs>"));
            }
            case "GetSites": {
                StringBuilder sb = new StringBuilder("<Sites><Site>");
                el(sb, "ID", site.id);
                for (String key : new String[]{"StudioLocale", "UseRegionCurrency", "ApptDirectConfirm", "SubsInRed"}) {
                    el(sb, key, setting(site, key, null));
                }
                return ok(1, sb.append("</Site></Sites>"));
            }
            case "GetClasses":
                return getClasses(site, b, me, req);
            case "GetClassSchedules":
            case "GetEnrollments":
                return schedules(site, b, req, action.equals("GetEnrollments"));
            case "GetClientSchedule":
            case "GetClientVisits":
                return visits(site, b, me, req, action.equals("GetClientVisits") && "true".equals(text(req, "UnpaidsOnly")));
            default:
                break;
        }
        if (me == null && Arrays.asList("AddClientsToClasses", "RemoveClientsFromClasses", "RemoveFromWaitlist",
                "AddClientsToEnrollments", "UpdateClientVisits").contains(action)) {
            return Soap.Result.fail("InvalidCredentials", Soap.NO_CLIENT, "No client is signed in");
        }
        switch (action) {
            case "AddClientsToClasses":
                return addClientsToClasses(site, b, me, req);
            case "RemoveClientsFromClasses":
                return removeClientFromClass(site, b, me, req);
            case "RemoveFromWaitlist": {
                int n = 0;
                for (String id : ints(req, "WaitlistEntryIDs")) {
                    for (Cls c : b.classes) {
                        n += c.waitlist.removeIf(w -> w[0].equals(id) && w[1].equals(me.id)) ? 1 : 0;
                    }
                }
                return n > 0 ? ok(n, new StringBuilder())
                        : Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The waitlist entry does not exist");
            }
            case "AddClientsToEnrollments":
                return addClientToEnrollment(site, b, me, req);
            case "UpdateClientVisits": {
                StringBuilder sb = new StringBuilder("<Visits>");
                int n = 0;
                for (Element sent : children(child(req, "Visits"))) {
                    Visit v = find(b.visits, x -> String.valueOf(x.id).equals(text(sent, "ID")) && x.client.equals(me.id));
                    if (v == null || v.lateCancelled) {
                        return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The visit " + text(sent, "ID") + " can not be updated");
                    }
                    v.signedIn = !"false".equals(text(sent, "SignedIn"));
                    writeVisit(sb, site, v);
                    n++;
                }
                return ok(n, sb.append("</Visits>"));
            }
            default:
                return null;
        }
    }

    /** The rows of a data function of this area, or null when the function is not one of these. */
    static Soap.Result function(String name, Map<String, String> params, Site site, ClientRecord me) {
        Book b = book(site);
        StringBuilder sb = new StringBuilder("<Results>");
        int n = 0;
        if ("OnlineCapacityCheck".equals(name)) {
            Cls c = cls(b, params.get("ClassInstanceID"));
            if (c == null) {
                return Soap.Result.fail("InvalidParameters", Soap.BAD_REQUEST, "The class does not exist");
            }
            sb.append("<Row>");
            el(sb, "ClassInstanceID", String.valueOf(c.id));
            el(sb, "OnlineSpaceAvail", String.valueOf(!c.canceled && taken(b, c) < num(c.schedule, "Capacity", 0)));
            sb.append("</Row>");
            n = 1;
        } else if ("WaitlistEntries".equals(name)) {
            if (me == null || !me.id.equals(params.get("ClientID"))) {
                return Soap.Result.fail("InvalidCredentials", Soap.NO_CLIENT, "Only the signed-in client's entries can be read");
            }
            for (Cls c : b.classes) {
                for (int i = 0; i < c.waitlist.size(); i++) {
                    if (c.waitlist.get(i)[1].equals(me.id)) {
                        sb.append("<Row>");
                        el(sb, "ID", c.waitlist.get(i)[0]);
                        el(sb, "ClassID", String.valueOf(c.id));
                        el(sb, "ClassName", c.schedule.get("Name"));
                        el(sb, "StartDateTime", format(c.start));
                        el(sb, "EndDateTime", format(c.end));
                        el(sb, "Position", String.valueOf(i + 1));
                        el(sb, "Confirmed", "false");
                        sb.append("</Row>");
                        n++;
                    }
                }
            }
        } else {
            return null;
        }
        return ok(n, sb.append("</Results>"));
    }

    // ---- classes

    static Soap.Result getClasses(Site site, Book b, ClientRecord me, Element req) {
        List<String> ids = ints(req, "ClassIDs"), descriptions = ints(req, "ClassDescriptionIDs"), programs = ints(req, "ProgramIDs");
        Date from = dayStart(date(text(req, "StartDateTime"))), to = dayEnd(date(text(req, "EndDateTime")));
        boolean hideCanceled = "true".equals(text(req, "HideCanceledClasses"));
        boolean window = "true".equals(text(req, "SchedulingWindow"));
        StringBuilder sb = new StringBuilder("<Classes>");
        int n = 0;
        for (Cls c : b.classes) {
            if ((ids.isEmpty() || ids.contains(String.valueOf(c.id)))
                    && (descriptions.isEmpty() || descriptions.contains(c.schedule.get("ID")))
                    && (programs.isEmpty() || programs.contains(c.schedule.get("Program")))
                    && (from == null || !c.start.before(from)) && (to == null || !c.start.after(to))
                    && !(hideCanceled && c.canceled) && !(window && c.end.before(new Date()))) {
                writeClass(sb, site, b, me, c, "");
                n++;
            }
        }
        return ok(n, sb.append("</Classes>"));
    }

    static Soap.Result addClientsToClasses(Site site, Book b, ClientRecord me, Element req) {
        boolean waitlist = "true".equals(text(req, "Waitlist"));
        StringBuilder sb = new StringBuilder("<Classes>");
        boolean failed = false;
        List<String> ids = ints(req, "ClassIDs");
        for (String id : ids) {
            Cls c = cls(b, id);
            String error = c == null ? "The class " + id + " does not exist" : bookClass(site, b, me.id, c, waitlist);
            failed |= error != null;
            String extra = error == null ? "<Action>Added</Action>" : "<Action>Failed</Action><Clients><Client><ID>"
                    + esc(me.id) + "</ID><Messages><string>" + esc(error) + "</string></Messages></Client></Clients>";
            if (c == null) {
                sb.append("<Class><ID>").append(esc(id)).append("</ID>").append(extra).append("</Class>");
            } else {
                writeClass(sb, site, b, me, c, extra);
            }
        }
        sb.append("</Classes>");
        Soap.Result r = failed ? Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The client could not be added to every class")
                : ok(ids.size(), new StringBuilder());
        r.body.append(sb);
        return r;
    }

    /** Books a client into a class or its waitlist; the reason when it can't. */
    static String bookClass(Site site, Book b, String client, Cls c, boolean waitlist) {
        String name = c.schedule.get("Name");
        if (c.canceled) {
            return "The class " + name + " has been canceled";
        }
        if (!c.start.after(new Date())) {
            return "Client is outside scheduling window for " + name;
        }
        if (myVisit(b, client, c) != null) {
            return "Client is already booked at this time\n" + name;
        }
        for (Visit v : b.visits) {
            if (v.client.equals(client) && !v.lateCancelled && overlaps(v.start(), v.end(), c.start, c.end)) {
                return "Client is already booked at this time\n" + (v.cls != null ? v.cls.schedule.get("Name") : v.appt.sessionType.get("Name"));
            }
        }
        Map<String, String> service = service(site, client, c.schedule.get("Program"));
        boolean full = taken(b, c) >= num(c.schedule, "Capacity", 0);
        if (waitlist) {
            if (find(c.waitlist, w -> w[1].equals(client)) != null) {
                return "Client is already in waitlist for " + name;
            }
            if (!full || c.waitlist.size() >= num(c.schedule, "Waitlist", 0)) {
                return full ? "The waitlist of " + name + " is full" : "The class " + name + " is not full: book it instead";
            }
            if (service == null) {
                return "Client needs a service to join the waitlist of " + name;
            }
            c.waitlist.add(new String[]{String.valueOf(b.nextWaitlistEntry++), client});
            return null;
        }
        if (full) {
            return "The class " + name + " is full";
        }
        if (service == null) {
            return "Client needs a service to book " + name;
        }
        addVisit(b, client, c, null, service);
        return null;
    }

    static Soap.Result removeClientFromClass(Site site, Book b, ClientRecord me, Element req) {
        boolean late = "true".equals(text(req, "LateCancel"));
        if (!ints(req, "ClientIDs").contains(me.id)) {
            return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "Only the signed-in client can be removed");
        }
        StringBuilder sb = new StringBuilder("<Classes>");
        List<String> ids = ints(req, "ClassIDs");
        for (String id : ids) {
            Cls c = cls(b, id);
            Visit v = c == null ? null : myVisit(b, me.id, c);
            if (v == null) {
                return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The client is not booked into class " + id);
            }
            if (!c.start.after(new Date())) {
                return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The class has started and can not be canceled");
            }
            if (insideLateCancelWindow(site, c.start)) {
                if (!late) {
                    return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, "The class is inside its late cancel window");
                }
                v.lateCancelled = true;
            } else {
                b.visits.remove(v);
                refund(v.service);
            }
            promoteFromWaitlist(site, b, c);
            writeClass(sb, site, b, me, c, "");
        }
        Soap.Result r = ok(ids.size(), new StringBuilder());
        r.body.append(sb.append("</Classes>"));
        return r;
    }

    /** Gives a freed place to the first waiting client who can pay for it. */
    static void promoteFromWaitlist(Site site, Book b, Cls c) {
        for (String[] w : new ArrayList<>(c.waitlist)) {
            Map<String, String> service = service(site, w[1], c.schedule.get("Program"));
            if (taken(b, c) < num(c.schedule, "Capacity", 0) && service != null) {
                c.waitlist.remove(w);
                addVisit(b, w[1], c, null, service);
            }
        }
    }

    static Soap.Result schedules(Site site, Book b, Element req, boolean enrollments) {
        List<String> ids = ints(req, "ClassScheduleIDs"), programs = ints(req, "ProgramIDs");
        Date from = dayStart(date(text(req, "StartDate")));
        StringBuilder sb = new StringBuilder(enrollments ? "<Enrollments>" : "<ClassSchedules>");
        int n = 0;
        for (Map<String, String> s : list(site.schedules)) {
            boolean enrollment = "Enrollment".equals(program(site, s.get("Program")).get("ScheduleType"));
            if ((ids.isEmpty() || ids.contains(s.get("ID"))) && (programs.isEmpty() || programs.contains(s.get("Program")))
                    && (!enrollments || enrollment) && (from == null || !day(num(s, "To", 0), null).before(from))) {
                writeSchedule(sb, site, b, s);
                n++;
            }
        }
        return ok(n, sb.append(enrollments ? "</Enrollments>" : "</ClassSchedules>"));
    }

    /** Enrolls the client in every session of an enrollment from the date forward (else from its start). */
    static Soap.Result addClientToEnrollment(Site site, Book b, ClientRecord me, Element req) {
        String id = ints(req, "ClassScheduleIDs").isEmpty() ? null : ints(req, "ClassScheduleIDs").get(0);
        Map<String, String> s = find(list(site.schedules), x -> x.get("ID").equals(id));
        String error = null;
        List<Cls> sessions = new ArrayList<>();
        if (s == null || !ints(req, "ClientIDs").contains(me.id)) {
            error = "The enrollment " + id + " does not exist";
        } else {
            Date from = text(req, "EnrollDateForward") != null && !text(req, "EnrollDateForward").isEmpty()
                    ? dayStart(date(text(req, "EnrollDateForward"))) : day(num(s, "From", 0), null);
            for (Cls c : b.classes) {
                if (c.schedule == s && !c.canceled && !c.start.before(from) && c.start.after(new Date())) {
                    sessions.add(c);
                }
            }
            Map<String, String> service = service(site, me.id, s.get("Program"));
            if (sessions.isEmpty()) {
                error = "Client is outside scheduling window: " + s.get("Name") + " has no sessions left";
            } else if (find(sessions, c -> myVisit(b, me.id, c) != null) != null) {
                error = "Client is already booked at this time\n" + s.get("Name");
            } else if (find(sessions, c -> taken(b, c) >= num(s, "Capacity", 0)) != null) {
                error = "The enrollment " + s.get("Name") + " is full";
            } else if (service == null) {
                error = "Client needs a service to enroll in " + s.get("Name");
            } else {
                for (Cls c : sessions) {
                    addVisit(b, me.id, c, null, c == sessions.get(0) ? service : null);
                }
            }
        }
        if (error != null) {
            return Soap.Result.fail(FAILED_ACTION, Soap.FAILED, error);
        }
        StringBuilder sb = new StringBuilder("<Enrollments>");
        writeSchedule(sb, site, b, s);
        return ok(1, sb.append("</Enrollments>"));
    }

    // ---- the client's visits

    static Soap.Result visits(Site site, Book b, ClientRecord me, Element req, boolean unpaidOnly) {
        if (me == null || !me.id.equals(text(req, "ClientID"))) {
            return Soap.Result.fail("InvalidCredentials", Soap.NO_CLIENT, "Only the signed-in client's visits can be read");
        }
        Date from = dayStart(date(text(req, "StartDate"))), to = dayEnd(date(text(req, "EndDate")));
        List<Visit> mine = new ArrayList<>();
        for (Visit v : b.visits) {
            if (v.client.equals(me.id) && (from == null || !v.start().before(from)) && (to == null || !v.start().after(to))
                    && (!unpaidOnly || v.unpaid)) {
                mine.add(v);
            }
        }
        mine.sort(Comparator.comparing(Visit::start));
        StringBuilder sb = new StringBuilder("<Visits>");
        for (Visit v : mine) {
            writeVisit(sb, site, v);
        }
        return ok(mine.size(), sb.append("</Visits>"));
    }

    // ---- the site's book

    /** The site's book, made on first use from the schedules and the bookings seeded. */
    static Book book(Site site) {
        // The stub keeps the book on the Site and builds it only once, with no store behind it, so
        // every later call in this process sees the same bookings.
        if (site.book != null) {
            return site.book;
        }
        Book b = new Book();
        site.book = b;
        for (Map<String, String> s : list(site.schedules)) {
            for (int d = num(s, "From", 0); d <= num(s, "To", 0); d++) {
                Date start = day(d, s.get("Time"));
                if (s.get("Days").contains(String.valueOf(isoDay(calendar(start))))) {
                    Cls c = new Cls();
                    // The stub derives class ids from the schedule's ID and the day offset instead
                    // of reading stored ids: schedule 12 on offset 3 gives 12*100+3+50 = 1253. The
                    // ids therefore stay the same only while the seed and the offsets do.
                    c.id = num(s, "ID", 0) * 100 + d + 50;
                    c.schedule = s;
                    c.start = start;
                    c.end = new Date(start.getTime() + num(s, "Minutes", 60) * MINUTE);
                    c.canceled = split(s.get("CanceledDays")).contains(String.valueOf(d));
                    b.classes.add(c);
                }
            }
        }
        b.classes.sort(Comparator.comparing(c -> c.start));
        for (Map<String, String> seed : list(site.bookings)) {
            Visit v;
            if (seed.containsKey("Schedule")) {
                Date day = day(num(seed, "Day", 0), null);
                Cls c = find(b.classes, x -> x.schedule.get("ID").equals(seed.get("Schedule")) && !x.start.before(day));
                if (c == null) {
                    continue;
                }
                v = addVisit(b, seed.get("Client"), c, null, null);
            } else {
                Appt a = new Appt();
                a.id = b.nextAppointment++;
                a.client = seed.get("Client");
                a.sessionType = find(list(site.sessionTypes), x -> x.get("ID").equals(seed.get("SessionType")));
                a.staff = find(list(site.staff), x -> x.get("ID").equals(seed.get("Staff")));
                Map<String, String> available = find(list(site.availability), x -> x.get("Staff").equals(seed.get("Staff")));
                a.location = find(list(site.locations), x -> available != null && x.get("ID").equals(available.get("Location")));
                a.start = day(num(seed, "Day", 0), seed.get("Time"));
                a.end = new Date(a.start.getTime() + num(a.sessionType, "Minutes", 60) * MINUTE);
                a.status = "Booked";
                b.appointments.add(a);
                v = addVisit(b, a.client, null, a, null);
            }
            v.signedIn = "true".equals(seed.get("SignedIn"));
            v.lateCancelled = "true".equals(seed.get("LateCancelled"));
            v.unpaid = "true".equals(seed.get("Unpaid"));
        }
        return b;
    }

    static Visit addVisit(Book b, String client, Cls c, Appt a, Map<String, String> service) {
        Visit v = new Visit();
        v.id = b.nextVisit++;
        v.client = client;
        v.cls = c;
        v.appt = a;
        v.service = service;
        if (service != null && service.containsKey("Remaining")) {
            service.put("Remaining", String.valueOf(num(service, "Remaining", 0) - 1));
        }
        b.visits.add(v);
        return v;
    }

    static void refund(Map<String, String> service) {
        if (service != null && service.containsKey("Remaining")) {
            service.put("Remaining", String.valueOf(num(service, "Remaining", 0) + 1));
        }
    }

    /** The client's service that pays for a session of the program; null when none has a session left. */
    static Map<String, String> service(Site site, String client, String program) {
        return find(list(site.services), s -> s.get("Client").equals(client) && split(s.get("Programs")).contains(program)
                && (!s.containsKey("Remaining") || num(s, "Remaining", 0) > 0) && SoapSale.usable(s));
    }

    static int taken(Book b, Cls c) {
        int n = num(c.schedule, "Booked", 0);
        for (Visit v : b.visits) {
            n += v.cls == c && !v.lateCancelled ? 1 : 0;
        }
        return n;
    }

    static Visit myVisit(Book b, String client, Cls c) {
        return find(b.visits, v -> v.cls == c && v.client.equals(client) && !v.lateCancelled);
    }

    static Cls cls(Book b, String id) {
        return find(b.classes, c -> String.valueOf(c.id).equals(id));
    }

    static Map<String, String> program(Site site, String id) {
        Map<String, String> p = find(list(site.programs), x -> x.get("ID").equals(id));
        return p != null ? p : Collections.<String, String>emptyMap();
    }

    static boolean insideLateCancelWindow(Site site, Date start) {
        // With no LateCancelHours setting, the stub treats 12 hours before the start as the
        // late-cancel window.
        return start.getTime() - System.currentTimeMillis() < Integer.parseInt(setting(site, "LateCancelHours", "12")) * 60 * MINUTE;
    }

    static String setting(Site site, String key, String fallback) {
        return site.settings != null && site.settings.get(key) != null ? site.settings.get(key) : fallback;
    }

    // ---- writers

    static void writeClass(StringBuilder sb, Site site, Book b, ClientRecord me, Cls c, String extra) {
        Map<String, String> s = c.schedule;
        boolean open = !c.canceled && c.start.after(new Date());
        boolean full = taken(b, c) >= num(s, "Capacity", 0);
        sb.append("<Class>");
        el(sb, "ID", String.valueOf(c.id));
        el(sb, "ClassScheduleID", s.get("ID"));
        el(sb, "StartDateTime", format(c.start));
        el(sb, "EndDateTime", format(c.end));
        el(sb, "IsCanceled", String.valueOf(c.canceled));
        el(sb, "IsAvailable", String.valueOf(open && !full));
        el(sb, "IsWaitlistAvailable", String.valueOf(open && full && c.waitlist.size() < num(s, "Waitlist", 0)));
        el(sb, "IsEnrolled", String.valueOf(me != null && myVisit(b, me.id, c) != null));
        el(sb, "Active", "true");
        writeDescription(sb, site, s);
        writeStaff(sb, site, s.get("Staff"));
        writeLocation(sb, site, s.get("Location"));
        sb.append(extra).append("</Class>");
    }

    static void writeSchedule(StringBuilder sb, Site site, Book b, Map<String, String> s) {
        Date startTime = day(num(s, "From", 0), s.get("Time"));
        boolean available = false;
        for (Cls c : b.classes) {
            available |= c.schedule == s && !c.canceled && c.start.after(new Date()) && taken(b, c) < num(s, "Capacity", 0);
        }
        sb.append("<ClassSchedule>");
        el(sb, "ID", s.get("ID"));
        writeDescription(sb, site, s);
        writeStaff(sb, site, s.get("Staff"));
        writeLocation(sb, site, s.get("Location"));
        el(sb, "StartDate", format(day(num(s, "From", 0), null)));
        el(sb, "EndDate", format(day(num(s, "To", 0), null)));
        el(sb, "StartTime", format(startTime));
        el(sb, "EndTime", format(new Date(startTime.getTime() + num(s, "Minutes", 60) * MINUTE)));
        el(sb, "IsAvailable", String.valueOf(available));
        sb.append("</ClassSchedule>");
    }

    static void writeDescription(StringBuilder sb, Site site, Map<String, String> s) {
        sb.append("<ClassDescription>");
        el(sb, "ID", s.get("ID"));
        el(sb, "Name", s.get("Name"));
        el(sb, "Description", s.get("Description"));
        el(sb, "Prereq", s.get("Prereq"));
        writeProgram(sb, program(site, s.get("Program")));
        sb.append("</ClassDescription>");
    }

    static void writeVisit(StringBuilder sb, Site site, Visit v) {
        sb.append("<Visit>");
        el(sb, "ID", String.valueOf(v.id));
        if (v.cls != null) {
            el(sb, "ClassID", String.valueOf(v.cls.id));
        } else {
            el(sb, "AppointmentID", String.valueOf(v.appt.id));
        }
        el(sb, "Name", v.cls != null ? v.cls.schedule.get("Name") : v.appt.sessionType.get("Name"));
        el(sb, "StartDateTime", format(v.start()));
        el(sb, "EndDateTime", format(v.end()));
        writeStaff(sb, site, v.cls != null ? v.cls.schedule.get("Staff") : v.appt.staff.get("ID"));
        writeLocation(sb, site, v.cls != null ? v.cls.schedule.get("Location") : v.appt.location.get("ID"));
        el(sb, "SignedIn", String.valueOf(v.signedIn));
        el(sb, "LateCancelled", String.valueOf(v.lateCancelled));
        sb.append("</Visit>");
    }

    static void writeProgram(StringBuilder sb, Map<String, String> p) {
        sb.append("<Program>");
        el(sb, "ID", p.get("ID"));
        el(sb, "Name", p.get("Name"));
        el(sb, "ScheduleType", p.get("ScheduleType"));
        sb.append("</Program>");
    }

    static void writeStaff(StringBuilder sb, Site site, String id) {
        writeMap(sb, "Staff", find(list(site.staff), x -> x.get("ID").equals(id)));
    }

    static void writeLocation(StringBuilder sb, Site site, String id) {
        writeMap(sb, "Location", find(list(site.locations), x -> x.get("ID").equals(id)));
    }

    static void writeMap(StringBuilder sb, String tag, Map<String, String> fields) {
        if (fields != null) {
            sb.append('<').append(tag).append('>');
            fields.forEach((k, v) -> el(sb, k, v));
            sb.append("</").append(tag).append('>');
        }
    }

    // ---- small helpers

    static Soap.Result ok(int count, StringBuilder body) {
        Soap.Result r = Soap.Result.ok(count);
        r.body.append(body);
        return r;
    }

    static <T> T find(List<T> items, java.util.function.Predicate<T> test) {
        for (T item : items) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    static <T> List<T> list(List<T> items) {
        return items != null ? items : Collections.<T>emptyList();
    }

    /** The texts of a list element's children (the int items of an id list). */
    static List<String> ints(Element req, String name) {
        List<String> values = new ArrayList<>();
        for (Element e : children(child(req, name))) {
            values.add(e.getTextContent().trim());
        }
        return values;
    }

    static List<String> split(String csv) {
        return csv == null || csv.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(csv.split("\\s*,\\s*"));
    }

    static int num(Map<String, String> m, String key, int fallback) {
        String v = m == null ? null : m.get(key);
        return v == null || v.isEmpty() ? fallback : (int) Double.parseDouble(v);
    }

    static boolean overlaps(Date start1, Date end1, Date start2, Date end2) {
        return start1.before(end2) && start2.before(end1);
    }

    static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** 1 = Monday .. 7 = Sunday. */
    static int isoDay(Calendar c) {
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /** Today plus some days, at a time of day (HH:mm) or midnight. */
    static Date day(int offset, String time) {
        Calendar c = calendar(dayStart(new Date()));
        c.add(Calendar.DATE, offset);
        return time == null ? c.getTime() : at(c.getTime(), time);
    }

    /** The day of a date at a time of day (HH:mm). */
    static Date at(Date day, String time) {
        Calendar c = calendar(dayStart(day));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        return c.getTime();
    }

    static Date dayStart(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date dayEnd(Date date) {
        return date == null ? null : new Date(dayStart(date).getTime() + 24 * 60 * MINUTE - 1);
    }

    static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    static Date date(String text) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
