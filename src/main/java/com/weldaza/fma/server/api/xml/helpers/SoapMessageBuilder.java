/*
 * Turns each operation's parameters into a complete SOAP request string. Each public build method
 * fills a StringBuilder with the operation's fields, using element for text, ints for id lists and
 * idElement for nested ids. It then passes the builder to envelope, which adds the XML
 * declaration, the Body, the operation element in NAMESPACE, the Request wrapper and the
 * SourceCredentials. Data-function calls go through function, which always uses the
 * FunctionDataXml operation. The parameter classes are immutable holders whose private fields only
 * this class reads, and no state is shared between calls.
 */
package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the SOAP 1.1 envelopes sent to the booking service. Each message names the studio's site
 * in its SourceCredentials; the client of a call is the one of the bearer token the request sends.
 */
public class SoapMessageBuilder {

    /**
     * Written as the default xmlns of the operation element, so the Request wrapper and every
     * field below it fall in this namespace too.
     */
    private static final String NAMESPACE = "http://clients.galrelor.com/api/0_5";
    /**
     * The operation name of every data-function call that function builds; the function to run is
     * named in the body, not here.
     */
    private static final String FUNCTION_DATA_XML = "FunctionDataXml";

    /** Parameter of the calls that need nothing but the source credentials. */
    public static class NullParam {
        /**
         * The one instance handed out by instance(). The private constructor below keeps any other
         * from being made, so all callers share it.
         */
        private static final NullParam INSTANCE = new NullParam();

        private NullParam() {
        }

        public static NullParam instance() {
            return INSTANCE;
        }
    }

    public static class ValidateLoginParam {
        /**
         * Both values go out as escaped element text in ValidateLogin, username first.
         */
        private final String username;
        private final String password;

        public ValidateLoginParam(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static class GetClientsParam {
        /**
         * Sent as the text true or false in ReturnStoredCCInfo.
         */
        private final boolean returnStoredCCInfo;

        public GetClientsParam(boolean returnStoredCCInfo) {
            this.returnStoredCCInfo = returnStoredCCInfo;
        }
    }

    public static class GetClientsMatchingNamesParam {
        /**
         * Sent as the FirstName and LastName parameters of the ClientsMatchingNames data function,
         * not as operation fields.
         */
        private final String firstName;
        private final String lastName;

        public GetClientsMatchingNamesParam(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /**
     * The client to update (null to add one) and the fields to send, keyed by the create-account
     * field names; the "ClientCreditCard" key sends the client's card.
     */
    public static class AddOrUpdateClientParam {
        /**
         * Only its id and its card are read, and only when it is not null.
         */
        private final Client client;
        /**
         * The map's own iteration order sets the order of the fields in the message. A null map
         * sends a Client with no fields.
         */
        private final Map<String, String> fields;
        private final boolean sendEmail;

        public AddOrUpdateClientParam(Client client, Map<String, String> requiredFieldsMap, boolean sendEmail) {
            this.client = client;
            this.fields = requiredFieldsMap;
            this.sendEmail = sendEmail;
        }
    }

    public static class GetProgramsParam {
        private final boolean onlineOnly;

        public GetProgramsParam(boolean onlineOnly) {
            this.onlineOnly = onlineOnly;
        }
    }

    /**
     * Classes of a class description, of programs (comma-separated ids) or by id, in a date range;
     * the scheduling window leaves out the classes that are over.
     */
    public static class GetClassesParam {
        /**
         * A null id is dropped by ints, so the ClassDescriptionIDs or ClassIDs list is left out
         * rather than sent empty.
         */
        private final Integer classDescriptionId;
        private final Integer classId;
        private final boolean schedulingWindow;
        private final Date start;
        private final Date end;
        /**
         * The builder splits this on commas and trims each part; null or empty sends no ProgramIDs
         * list.
         */
        private final String programIDs;
        private final boolean hideCanceled;

        public GetClassesParam(Integer classDescriptionId, Integer classId, boolean schedulingWindow, Date start, Date end,
                               String programIDs, boolean hideCanceled) {
            this.classDescriptionId = classDescriptionId;
            this.classId = classId;
            this.schedulingWindow = schedulingWindow;
            this.start = start;
            this.end = end;
            this.programIDs = programIDs;
            this.hideCanceled = hideCanceled;
        }

        /**
         * By class description: no class id, no program ids and no scheduling window.
         */
        public GetClassesParam(Integer classDescriptionId, Date start, Date end, boolean hideCanceled) {
            this(classDescriptionId, null, false, start, end, null, hideCanceled);
        }

        /**
         * By class id. The dates come first here, and that order is what tells this overload from
         * the one above, since both take an Integer, two Dates and a boolean.
         */
        public GetClassesParam(Date start, Date end, Integer classId, boolean hideCanceled) {
            this(null, classId, false, start, end, null, hideCanceled);
        }
    }

    /** The classes to book the signed-in client into, or to put the client on the waitlist of. */
    public static class AddClientsToClassesParam {
        /**
         * Null entries are skipped when the ClassIDs list is written.
         */
        private final Integer[] classIds;
        /**
         * Null is sent as false, the same as FALSE.
         */
        private final Boolean isWaitList;
        private final boolean sendEmail;

        public AddClientsToClassesParam(Integer[] classIds, Boolean isWaitList, boolean sendEmail) {
            this.classIds = classIds;
            this.isWaitList = isWaitList;
            this.sendEmail = sendEmail;
        }
    }

    /** An enrollment to book the client into, from dateForward on (null: from its start). */
    public static class AddClientsToEnrollmentsParam {
        private final String clientID;
        private final Integer classScheduleId;
        /**
         * Null sends an empty EnrollDateForward element.
         */
        private final Date dateForward;
        /**
         * Null is sent as false.
         */
        private final Boolean isWaitlist;
        private final boolean sendEmail;

        public AddClientsToEnrollmentsParam(String clientID, Integer classScheduleId, Date dateForward, Boolean isWaitlist,
                                            boolean sendEmail) {
            this.clientID = clientID;
            this.classScheduleId = classScheduleId;
            this.dateForward = dateForward;
            this.isWaitlist = isWaitlist;
            this.sendEmail = sendEmail;
        }
    }

    /** Cancels an appointment (first form) or books a new one (second form). */
    public static class AddOrUpdateAppointmentsParam {
        private final String clientID;
        private final Integer appointmentID;
        private final Boolean isLateCancel;
        private final Integer locationID;
        private final Long staffID;
        private final Integer resourceID;
        private final Integer sessionTypeID;
        private final Date start;
        private final String notes;
        private final boolean sendEmail;

        /**
         * Cancel form: only the client, the appointment id and the late-cancel flag are set. A
         * non-null appointmentID is what sends the builder down its cancel branch.
         */
        public AddOrUpdateAppointmentsParam(String clientID, Integer appointmentID, Boolean isLateCancel, boolean sendEmail) {
            this(clientID, appointmentID, isLateCancel, null, null, null, null, null, null, sendEmail);
        }

        /**
         * Booking form: appointmentID stays null, so the builder writes the location, staff,
         * session type, optional resource, start and notes instead.
         */
        public AddOrUpdateAppointmentsParam(Integer locationID, String clientID, Long staffID, Integer resourceID,
                                            Integer sessionTypeID, Date start, String notes, boolean sendEmail) {
            this(clientID, null, null, locationID, staffID, resourceID, sessionTypeID, start, notes, sendEmail);
        }

        /**
         * Both public forms end here; the fields a form does not use are null.
         */
        private AddOrUpdateAppointmentsParam(String clientID, Integer appointmentID, Boolean isLateCancel, Integer locationID,
                                             Long staffID, Integer resourceID, Integer sessionTypeID, Date start, String notes,
                                             boolean sendEmail) {
            this.clientID = clientID;
            this.appointmentID = appointmentID;
            this.isLateCancel = isLateCancel;
            this.locationID = locationID;
            this.staffID = staffID;
            this.resourceID = resourceID;
            this.sessionTypeID = sessionTypeID;
            this.start = start;
            this.notes = notes;
            this.sendEmail = sendEmail;
        }
    }

    public static class GetEnrollmentsParam {
        private final Date classDate;
        /**
         * A string, trimmed and sent as the one int of ProgramIDs; null sends no list.
         */
        private final String programID;

        public GetEnrollmentsParam(Date classDate, String programID) {
            this.classDate = classDate;
            this.programID = programID;
        }
    }

    public static class RemoveClientFromClassParam {
        /**
         * The client id goes inside ClientIDs as a string element, while the class instance id
         * goes into the int list ClassIDs.
         */
        private final String clientId;
        private final Integer classInstanceId;
        private final boolean lateCancel;
        private final boolean sendEmail;

        public RemoveClientFromClassParam(String clientId, Integer classInstanceId, boolean lateCancel, boolean sendEmail) {
            this.clientId = clientId;
            this.classInstanceId = classInstanceId;
            this.lateCancel = lateCancel;
            this.sendEmail = sendEmail;
        }
    }

    /** The client's visits from one day to another; showUnpaid keeps only the unpaid ones. */
    public static class GetVisitsParam {
        private final String clientID;
        private final Date from;
        private final Date to;
        private final boolean showUnpaid;

        public GetVisitsParam(String clientID, Date from, Date to) {
            // showUnpaid defaults to false; only the client-visits message reads it.
            this(clientID, from, to, false);
        }

        public GetVisitsParam(String clientID, Date from, Date to, boolean showUnpaid) {
            this.clientID = clientID;
            this.from = from;
            this.to = to;
            this.showUnpaid = showUnpaid;
        }
    }

    /** An id (of a class schedule or a session type) and a time span. */
    public static class IdAndRangeParam {
        private final Integer id;
        private final Date start;
        private final Date end;

        /**
         * Shared by the class-schedule, active-session-times, resources and bookable-items
         * messages, which each write the same three values under their own tag names.
         */
        public IdAndRangeParam(Integer id, Date start, Date end) {
            this.id = id;
            this.start = start;
            this.end = end;
        }
    }

    public static class GetClientAccountBalancesParam {
        private final String clientID;

        public GetClientAccountBalancesParam(String clientID) {
            this.clientID = clientID;
        }
    }

    /**
     * The client's pricing options in use in a date range that pay for the programs or session types
     * given (any when none is given); activeOnly keeps those that can still pay for a session.
     */
    public static class GetClientServicesParam {
        private final String clientID;
        private final Date start;
        private final Date end;
        /**
         * Null arrays give no ProgramIDs or SessionTypeIDs list, because boxed turns null into an
         * empty array.
         */
        private final int[] programIDs;
        private final int[] sessionIDs;
        private final boolean activeOnly;

        public GetClientServicesParam(String clientID, Date start, Date end, int[] programIDs, int[] sessionIDs, boolean activeOnly) {
            this.clientID = clientID;
            this.start = start;
            this.end = end;
            this.programIDs = programIDs;
            this.sessionIDs = sessionIDs;
            this.activeOnly = activeOnly;
        }
    }

    public static class GetPurchasesParam {
        private final String clientID;
        private final Date start;
        private final Date end;

        public GetPurchasesParam(String clientID, Date start, Date end) {
            this.clientID = clientID;
            this.start = start;
            this.end = end;
        }
    }

    public static class GetPromoForClientWithPromoCodeParam {
        private final String clientID;
        private final String promoCode;

        public GetPromoForClientWithPromoCodeParam(String clientID, String promoCode) {
            this.clientID = clientID;
            this.promoCode = promoCode;
        }
    }

    /** The services sold online that pay for a program or a session type; all of them when both are null. */
    public static class GetServicesParam {
        private final Integer programID;
        private final Integer sessionTypeID;

        public GetServicesParam(Integer programID, Integer sessionTypeID) {
            this.programID = programID;
            this.sessionTypeID = sessionTypeID;
        }
    }

    /**
     * A cart to pay for: with a new card, a stored card (its last four digits), the account balance,
     * or nothing (a null amount: the cart is free). amount is the cart's total; with useAccountBalance
     * the balance pays as much of it as it can and the card the rest.
     */
    public static class CheckoutShoppingCartParam {
        private final String clientID;
        /**
         * Read only when useAccountBalance is TRUE. A null balance, or one not above zero, means
         * the account pays nothing.
         */
        private final Double currentClientAccountBalance;
        /**
         * A new card number. When it is set, it is used ahead of lastFourStoredCC.
         */
        private final String creditCardNumber;
        private final String cardHolderName;
        private final String cardHolderPostalCode;
        private final String expMonth;
        private final String expYear;
        private final List<Service> services;
        /**
         * A decimal string parsed with BigDecimal, so "30.00" keeps two places. A string that
         * BigDecimal cannot parse throws NumberFormatException while the message is built.
         */
        private final String amount;
        private final Boolean useAccountBalance;
        private final String lastFourStoredCC;
        /**
         * When true, the location id of the credentials is added after SendEmail.
         */
        private final boolean sendLocationID;
        private final boolean sendEmail;

        public CheckoutShoppingCartParam(String clientID, Double currentClientAccountBalance, String creditCardNumber,
                                         String cardHolderName, String cardHolderPostalCode, String expMonth, String expYear,
                                         List<Service> services, String amount, Boolean useAccountBalance, String lastFourStoredCC,
                                         boolean sendLocationID, boolean sendEmail) {
            this.clientID = clientID;
            this.currentClientAccountBalance = currentClientAccountBalance;
            this.creditCardNumber = creditCardNumber;
            this.cardHolderName = cardHolderName;
            this.cardHolderPostalCode = cardHolderPostalCode;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.services = services;
            this.amount = amount;
            this.useAccountBalance = useAccountBalance;
            this.lastFourStoredCC = lastFourStoredCC;
            this.sendLocationID = sendLocationID;
            this.sendEmail = sendEmail;
        }
    }

    /**
     * Username comes before Password inside the ValidateLogin request.
     */
    public static String buildValidateLoginSoapMessage(GymCredentials credentials, ValidateLoginParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "Username", param.username);
        element(sb, "Password", param.password);
        return envelope("ValidateLogin", credentials, sb);
    }

    public static String buildGetClientsSoapMessage(GymCredentials credentials, GetClientsParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ReturnStoredCCInfo", String.valueOf(param.returnStoredCCInfo));
        return envelope("GetClients", credentials, sb);
    }

    public static String buildAddOrUpdateClientSoapMessage(GymCredentials credentials, AddOrUpdateClientParam param) {
        StringBuilder sb = new StringBuilder();
        // SendEmail goes before the Clients list. The single Client element holds the id, when
        // there is a client, followed by the map's fields.
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        sb.append("<Clients><Client>");
        if (param.client != null) {
            // Without a client no ID element is written; with one, its id comes before every
            // field.
            element(sb, "ID", param.client.getId());
        }
        if (param.fields != null) {
            for (Map.Entry<String, String> field : param.fields.entrySet()) {
                String name = field.getKey();
                String value = field.getValue();
                // The home location is sent as a nested ID rather than as plain text.
                if ("HomeLocation".equals(name)) {
                    sb.append("<HomeLocation>");
                    element(sb, "ID", value);
                    sb.append("</HomeLocation>");
                } else if ("BirthDate".equals(name)) {
                    // The form gives yyyy-MM-dd; the service reads a date and time.
                    element(sb, name, value != null && value.length() == 10 ? value + "T00:00:00" : value);
                } else if ("ClientCreditCard".equals(name)) {
                    // The map's value for this key is not read. The card comes from the client,
                    // and nothing is written when the client or its card is null.
                    appendCreditCard(sb, param.client != null ? param.client.getClientCreditCard() : null);
                } else {
                    // Any other key is used as the tag name just as it is, without escaping, so
                    // keys must already be valid element names.
                    element(sb, name, value);
                }
            }
        }
        sb.append("</Client></Clients>");
        return envelope("AddOrUpdateClients", credentials, sb);
    }

    public static String buildGetClientsMatchingNames(GymCredentials credentials, GetClientsMatchingNamesParam param) {
        // Two name and value pairs; a null name sends an empty ParamValue.
        return function(credentials, "ClientsMatchingNames", "FirstName", param.firstName, "LastName", param.lastName);
    }

    public static String buildClientFacebookIDFunction(GymCredentials credentials, String facebookUserId) {
        return function(credentials, "ClientFacebookID", "FacebookID", facebookUserId);
    }

    public static String buildLiabilityInfoFunction(GymCredentials credentials) {
        // Takes no parameters, so FunctionParams is sent empty.
        return function(credentials, "LiabilityInfo");
    }

    public static String buildGetLocationsSoapMessage(GymCredentials credentials) {
        // An operation with no fields: the body holds only the SourceCredentials.
        return envelope("GetLocations", credentials, new StringBuilder());
    }

    public static String buildGetSitesSoapMessage(GymCredentials credentials) {
        return envelope("GetSites", credentials, new StringBuilder());
    }

    public static String buildGetProgramsSoapMessage(GymCredentials credentials, GetProgramsParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "OnlineOnly", String.valueOf(param.onlineOnly));
        return envelope("GetPrograms", credentials, sb);
    }

    public static String buildGetRequiredClientFieldsSoapMessage(GymCredentials credentials) {
        return envelope("GetRequiredClientFields", credentials, new StringBuilder());
    }

    public static String buildGetClientReferralTypesSoapMessage(GymCredentials credentials) {
        return envelope("GetClientReferralTypes", credentials, new StringBuilder());
    }

    public static String buildSendUserNewPasswordSoapMessage(GymCredentials credentials, String email) {
        StringBuilder sb = new StringBuilder();
        element(sb, "UserEmail", email);
        return envelope("SendUserNewPassword", credentials, sb);
    }

    public static String buildGetClassesSoapMessage(GymCredentials credentials, GetClassesParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "ClassDescriptionIDs", param.classDescriptionId);
        ints(sb, "ClassIDs", param.classId);
        // The cast passes the split array as the varargs array itself rather than as one element.
        // Example: "3, 7" splits into "3" and " 7", which ints trims to two int elements, 3 and 7.
        ints(sb, "ProgramIDs", (Object[]) (param.programIDs == null || param.programIDs.isEmpty() ? new String[0] : param.programIDs.split(",")));
        // A null start or end sends an empty StartDateTime or EndDateTime element, because date
        // returns null and element then writes no text.
        element(sb, "StartDateTime", date(param.start));
        element(sb, "EndDateTime", date(param.end));
        element(sb, "HideCanceledClasses", String.valueOf(param.hideCanceled));
        // Both flags are always sent; the shorthand constructors set schedulingWindow to false.
        element(sb, "SchedulingWindow", String.valueOf(param.schedulingWindow));
        return envelope("GetClasses", credentials, sb);
    }

    public static String buildAddClientsToClassesSoapMessage(GymCredentials credentials, AddClientsToClassesParam param) {
        StringBuilder sb = new StringBuilder();
        // The cast hands the Integer array over as the varargs array, so each id becomes its own
        // int element.
        ints(sb, "ClassIDs", (Object[]) param.classIds);
        // Boolean.TRUE.equals turns null into false, so Waitlist is always present.
        element(sb, "Waitlist", String.valueOf(Boolean.TRUE.equals(param.isWaitList)));
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        return envelope("AddClientsToClasses", credentials, sb);
    }

    public static String buildRemoveClientFromClassSoapMessage(GymCredentials credentials, RemoveClientFromClassParam param) {
        StringBuilder sb = new StringBuilder();
        // Client ids are strings and go in string elements, unlike the int list that ints writes.
        sb.append("<ClientIDs>");
        element(sb, "string", param.clientId);
        sb.append("</ClientIDs>");
        ints(sb, "ClassIDs", param.classInstanceId);
        element(sb, "LateCancel", String.valueOf(param.lateCancel));
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        return envelope("RemoveClientsFromClasses", credentials, sb);
    }

    public static String buildRemoveFromWaitlistSoapMessage(GymCredentials credentials, String waitlistEntryID) {
        StringBuilder sb = new StringBuilder();
        // A string id goes through ints too and is trimmed; null leaves the list out.
        ints(sb, "WaitlistEntryIDs", waitlistEntryID);
        return envelope("RemoveFromWaitlist", credentials, sb);
    }

    /**
     * The IdAndRangeParam id is a class schedule id here, and the range goes in StartDate and
     * EndDate.
     */
    public static String buildGetClassScheduleSoapMessage(GymCredentials credentials, IdAndRangeParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "ClassScheduleIDs", param.id);
        element(sb, "StartDate", date(param.start));
        element(sb, "EndDate", date(param.end));
        return envelope("GetClassSchedules", credentials, sb);
    }

    public static String buildGetEnrollmentsSoapMessage(GymCredentials credentials, GetEnrollmentsParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "ProgramIDs", param.programID);
        element(sb, "StartDate", date(param.classDate));
        return envelope("GetEnrollments", credentials, sb);
    }

    public static String buildAddClientsToEnrollmentsSoapMessage(GymCredentials credentials, AddClientsToEnrollmentsParam param) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ClientIDs>");
        element(sb, "string", param.clientID);
        sb.append("</ClientIDs>");
        ints(sb, "ClassScheduleIDs", param.classScheduleId);
        // A null dateForward writes an empty EnrollDateForward.
        element(sb, "EnrollDateForward", date(param.dateForward));
        element(sb, "Waitlist", String.valueOf(Boolean.TRUE.equals(param.isWaitlist)));
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        return envelope("AddClientsToEnrollments", credentials, sb);
    }

    public static String buildDataFunctionOnlineCapacityCheckSoapMessage(GymCredentials credentials, Integer classID) {
        // String.valueOf on a null Integer gives the text null, and that text is sent as the
        // parameter value.
        return function(credentials, "OnlineCapacityCheck", "ClassInstanceID", String.valueOf(classID));
    }

    public static String buildWaitlistEntriesFunction(GymCredentials credentials, String clientID) {
        return function(credentials, "WaitlistEntries", "ClientID", clientID);
    }

    /**
     * Same body as the client-visits message, without UnpaidsOnly.
     */
    public static String buildGetClientScheduleSoapMessage(GymCredentials credentials, GetVisitsParam param) {
        return envelope("GetClientSchedule", credentials, visits(param));
    }

    public static String buildGetClientVisitsSoapMessage(GymCredentials credentials, GetVisitsParam param) {
        StringBuilder sb = visits(param);
        // UnpaidsOnly is appended after the dates that visits wrote.
        element(sb, "UnpaidsOnly", String.valueOf(param.showUnpaid));
        return envelope("GetClientVisits", credentials, sb);
    }

    /** Marks a visit signed in. */
    public static String buildUpdateClientVisitsSoapMessage(GymCredentials credentials, Long visitId) {
        StringBuilder sb = new StringBuilder("<Visits><Visit>");
        // String.valueOf on a null Long writes the text null as the ID.
        element(sb, "ID", String.valueOf(visitId));
        // Always true, because this message only signs visits in.
        element(sb, "SignedIn", "true");
        sb.append("</Visit></Visits>");
        return envelope("UpdateClientVisits", credentials, sb);
    }

    public static String buildGetActiveSessionTimesSoapMessage(GymCredentials credentials, IdAndRangeParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "SessionTypeIDs", param.id);
        // This operation takes StartTime and EndTime, unlike the StartDateTime and EndDateTime
        // used for resources.
        element(sb, "StartTime", date(param.start));
        element(sb, "EndTime", date(param.end));
        return envelope("GetActiveSessionTimes", credentials, sb);
    }

    public static String buildGetResourcesSoapMessage(GymCredentials credentials, IdAndRangeParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "SessionTypeIDs", param.id);
        element(sb, "StartDateTime", date(param.start));
        element(sb, "EndDateTime", date(param.end));
        return envelope("GetResources", credentials, sb);
    }

    /** The session types of programs (comma-separated ids; all when empty). */
    public static String buildGetSessionTypesSoapMessage(GymCredentials credentials, String programIDs) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "ProgramIDs", (Object[]) (programIDs == null || programIDs.isEmpty() ? new String[0] : programIDs.split(",")));
        // Always true; there is no parameter for it.
        element(sb, "OnlineOnly", "true");
        return envelope("GetSessionTypes", credentials, sb);
    }

    /** The spans in which a session type can be booked, day by day. */
    public static String buildGetBookableItemsSoapMessage(GymCredentials credentials, IdAndRangeParam param) {
        StringBuilder sb = new StringBuilder();
        ints(sb, "SessionTypeIDs", param.id);
        element(sb, "StartDate", date(param.start));
        element(sb, "EndDate", date(param.end));
        return envelope("GetBookableItems", credentials, sb);
    }

    public static String buildAddOrUpdateAppointmentsSoapMessage(GymCredentials credentials, AddOrUpdateAppointmentsParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        sb.append("<Appointments><Appointment>");
        // A non-null appointment id selects the cancel branch. Only ID and Execute are written,
        // and every booking field is ignored.
        if (param.appointmentID != null) {
            element(sb, "ID", String.valueOf(param.appointmentID));
            // A null isLateCancel counts as false and gives a plain cancel.
            element(sb, "Execute", Boolean.TRUE.equals(param.isLateCancel) ? "latecancel" : "cancel");
        } else {
            // idElement writes its wrapper even for a null id, so Location, Staff and SessionType
            // always appear, with an empty ID when unset.
            idElement(sb, "Location", param.locationID);
            idElement(sb, "Staff", param.staffID);
            idElement(sb, "SessionType", param.sessionTypeID);
            // Resources is left out entirely when there is no resource id.
            if (param.resourceID != null) {
                sb.append("<Resources>");
                idElement(sb, "Resource", param.resourceID);
                sb.append("</Resources>");
            }
            element(sb, "StartDateTime", date(param.start));
            // Null notes send an empty Notes element.
            element(sb, "Notes", param.notes);
        }
        // Written in both branches, after that branch's fields.
        idElement(sb, "Client", param.clientID);
        sb.append("</Appointment></Appointments>");
        return envelope("AddOrUpdateAppointments", credentials, sb);
    }

    public static String buildGetClientAccountBalancesSoapMessage(GymCredentials credentials, GetClientAccountBalancesParam param) {
        // The one client id sits in a ClientIDs list of string elements.
        StringBuilder sb = new StringBuilder("<ClientIDs>");
        element(sb, "string", param.clientID);
        sb.append("</ClientIDs>");
        return envelope("GetClientAccountBalances", credentials, sb);
    }

    public static String buildGetClientServicesSoapMessage(GymCredentials credentials, GetClientServicesParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ClientID", param.clientID);
        // boxed lets an int array go through ints; null arrays write nothing.
        ints(sb, "ProgramIDs", boxed(param.programIDs));
        ints(sb, "SessionTypeIDs", boxed(param.sessionIDs));
        element(sb, "StartDate", date(param.start));
        element(sb, "EndDate", date(param.end));
        element(sb, "ShowActiveOnly", String.valueOf(param.activeOnly));
        return envelope("GetClientServices", credentials, sb);
    }

    public static String buildGetPurchasesSoapMessage(GymCredentials credentials, GetPurchasesParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ClientID", param.clientID);
        element(sb, "StartDate", date(param.start));
        element(sb, "EndDate", date(param.end));
        // The operation is GetClientPurchases, not the GetPurchases in the method's name.
        return envelope("GetClientPurchases", credentials, sb);
    }

    public static String buildGetAcceptedCardTypeSoapMessage(GymCredentials credentials) {
        return envelope("GetAcceptedCardType", credentials, new StringBuilder());
    }

    public static String buildGetPromoForClientWithPromoCodeSoapMessage(GymCredentials credentials, GetPromoForClientWithPromoCodeParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ClientID", param.clientID);
        element(sb, "PromotionCode", param.promoCode);
        return envelope("GetPromoForClientWithPromoCode", credentials, sb);
    }

    public static String buildGetServicesSoapMessage(GymCredentials credentials, GetServicesParam param) {
        StringBuilder sb = new StringBuilder();
        // With both ids null, neither list is written.
        ints(sb, "ProgramIDs", param.programID);
        ints(sb, "SessionTypeIDs", param.sessionTypeID);
        // SellOnline is always true.
        element(sb, "SellOnline", "true");
        return envelope("GetServices", credentials, sb);
    }

    /**
     * The cart's services (with the code of the promotion applied to them) and the payments: the
     * account pays what the balance covers when asked to, the card the rest; a free cart is a comp.
     */
    public static String buildCheckoutShoppingCartSoapMessage(GymCredentials credentials, CheckoutShoppingCartParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ClientID", param.clientID);
        // Ends up holding the promo code of the last service in the list that has one; any earlier
        // codes are overwritten.
        String promotionCode = null;
        sb.append("<CartItems>");
        // Each service becomes one CartItem with Quantity 1, so a service listed twice appears as
        // two items.
        for (Service service : param.services) {
            sb.append("<CartItem>");
            element(sb, "Quantity", "1");
            sb.append("<Item>");
            element(sb, "ID", service.getId());
            sb.append("</Item></CartItem>");
            if (service.getAppliedPromo() != null) {
                promotionCode = service.getAppliedPromo().getCode();
            }
        }
        sb.append("</CartItems>");
        // PromotionCode is written only when some service had an applied promo.
        if (promotionCode != null) {
            element(sb, "PromotionCode", promotionCode);
        }
        sb.append("<Payments>");
        // A null amount writes a comp payment of 0 and nothing else, whatever card or balance is
        // given.
        if (param.amount == null) {
            sb.append("<CompInfo>");
            element(sb, "Amount", "0");
            sb.append("</CompInfo>");
        } else {
            // Parsed from the string, so no binary rounding enters; the split below uses exact
            // decimal arithmetic.
            BigDecimal total = new BigDecimal(param.amount);
            BigDecimal fromAccount = BigDecimal.ZERO;
            Double balance = param.currentClientAccountBalance;
            // The account pays only when useAccountBalance is TRUE and the balance is known and
            // above zero.
            if (Boolean.TRUE.equals(param.useAccountBalance) && balance != null && balance > 0) {
                // The account pays the smaller of the balance and the total. Example: a total of
                // 30.00 and a balance of 12.5 give 12.5 from the account and 17.50 by card. A
                // balance of 40 covers all 30.00 and leaves 0.00.
                fromAccount = BigDecimal.valueOf(balance).min(total);
            }
            // Zero when the account covers the whole total, and then no card payment is written.
            BigDecimal byCard = total.subtract(fromAccount);
            // A debit of zero is not sent.
            if (fromAccount.signum() > 0) {
                sb.append("<DebitAccountInfo>");
                element(sb, "Amount", fromAccount.toPlainString());
                sb.append("</DebitAccountInfo>");
            }
            // A new card number wins over a stored card. With neither, no card payment is written
            // even when byCard is above zero.
            if (byCard.signum() > 0 && param.creditCardNumber != null) {
                sb.append("<CreditCardInfo>");
                element(sb, "CreditCardNumber", param.creditCardNumber);
                element(sb, "ExpMonth", param.expMonth);
                element(sb, "ExpYear", param.expYear);
                element(sb, "BillingName", param.cardHolderName);
                element(sb, "BillingPostalCode", param.cardHolderPostalCode);
                element(sb, "Amount", byCard.toPlainString());
                sb.append("</CreditCardInfo>");
            } else if (byCard.signum() > 0 && param.lastFourStoredCC != null) {
                sb.append("<StoredCardInfo>");
                element(sb, "LastFour", param.lastFourStoredCC);
                element(sb, "Amount", byCard.toPlainString());
                sb.append("</StoredCardInfo>");
            }
        }
        sb.append("</Payments>");
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        // The location comes from the credentials, not from the param; null credentials skip it.
        if (param.sendLocationID && credentials != null) {
            element(sb, "LocationID", credentials.getLocationid());
        }
        return envelope("CheckoutShoppingCart", credentials, sb);
    }

    /**
     * Shared by the schedule and visits messages. It returns the builder so that the caller can
     * add more fields before the envelope.
     */
    private static StringBuilder visits(GetVisitsParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ClientID", param.clientID);
        element(sb, "StartDate", date(param.from));
        element(sb, "EndDate", date(param.to));
        return sb;
    }

    /** A list element of ids, leaving out the null ones; nothing when none is left. */
    private static void ints(StringBuilder sb, String name, Object... ids) {
        StringBuilder items = new StringBuilder();
        for (Object id : ids) {
            if (id != null) {
                // String.valueOf followed by trim, so an Integer 5 and the string " 5" both give
                // an int element holding 5.
                element(items, "int", String.valueOf(id).trim());
            }
        }
        // An empty builder means every id was null or none was given; the wrapper is then left out
        // rather than sent empty.
        if (items.length() > 0) {
            sb.append('<').append(name).append('>').append(items).append("</").append(name).append('>');
        }
    }

    private static Object[] boxed(int[] ids) {
        // A null array becomes a zero-length one, so ints writes nothing.
        Object[] boxed = new Object[ids == null ? 0 : ids.length];
        for (int i = 0; i < boxed.length; i++) {
            boxed[i] = ids[i];
        }
        return boxed;
    }

    /**
     * The wrapper and its ID are always written; a null id leaves the ID empty.
     */
    private static void idElement(StringBuilder sb, String name, Object id) {
        sb.append('<').append(name).append('>');
        element(sb, "ID", id != null ? String.valueOf(id) : null);
        sb.append("</").append(name).append('>');
    }

    private static String date(Date date) {
        // Makes a new formatter on each call, since SimpleDateFormat is not thread-safe. It uses
        // the device's default time zone and writes no offset, and Locale.US keeps the digits
        // ASCII whatever the device locale.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date) : null;
    }

    /**
     * A call of a data function of the service: its name and its parameters as name, value pairs.
     */
    private static String function(GymCredentials credentials, String functionName, String... params) {
        StringBuilder sb = new StringBuilder();
        element(sb, "FunctionName", functionName);
        sb.append("<FunctionParams>");
        // Reads params two at a time, so a trailing name without a value is dropped. Example:
        // three strings give one FunctionParam made from the first two.
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append("<FunctionParam>");
            element(sb, "ParamName", params[i]);
            element(sb, "ParamValue", params[i + 1]);
            sb.append("</FunctionParam>");
        }
        sb.append("</FunctionParams>");
        // Every data function uses the same FunctionDataXml operation; only FunctionName changes.
        return envelope(FUNCTION_DATA_XML, credentials, sb);
    }

    private static void appendCreditCard(StringBuilder sb, ClientCreditCard card) {
        // Nothing is written for a null card, not even an empty ClientCreditCard.
        if (card == null) {
            return;
        }
        sb.append("<ClientCreditCard>");
        element(sb, "CardType", card.getCardType());
        // The app puts the whole card number in lastFour when it sends a card.
        element(sb, "CardNumber", card.getLastFour());
        element(sb, "CardHolder", card.getCardHolder());
        element(sb, "ExpMonth", card.getExpMonth());
        element(sb, "ExpYear", card.getExpYear());
        element(sb, "Address", card.getAddress());
        element(sb, "City", card.getCity());
        element(sb, "PostalCode", card.getPostalCode());
        sb.append("</ClientCreditCard>");
    }

    /**
     * action names both the opening and the closing operation element around the Request.
     */
    private static String envelope(String action, GymCredentials credentials, CharSequence fields) {
        StringBuilder sb = new StringBuilder();
        // The declaration, the SOAP 1.1 envelope namespace, the operation element in NAMESPACE and
        // the Request wrapper open the message; the closing tags below mirror them in reverse
        // order.
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(action).append(" xmlns=\"").append(NAMESPACE).append("\"><Request>")
                .append("<SourceCredentials>");
        // With null credentials or a null site id, SourceCredentials is sent empty.
        if (credentials != null && credentials.getSiteid() != null) {
            sb.append("<SiteIDs>");
            element(sb, "int", credentials.getSiteid());
            sb.append("</SiteIDs>");
        }
        // fields is appended as it stands, so its text must already be escaped; element and ints
        // do that.
        sb.append("</SourceCredentials>")
                .append(fields)
                .append("</Request></").append(action).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** Appends an element with the text escaped; null gives an empty element. */
    private static void element(StringBuilder sb, String name, String value) {
        // The tag name is written as given; only the text is escaped.
        sb.append('<').append(name).append('>');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Each of the five XML special characters becomes its entity, and any other
                // character is copied as it is. Example: A&B becomes A&amp;B.
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&apos;"); break;
                    default: sb.append(c);
                }
            }
        }
        sb.append("</").append(name).append('>');
    }
}
