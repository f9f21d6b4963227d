package standin;

import java.util.List;
import java.util.Map;

/** A booking-service site (the data behind one or more studios). */
public class Site {
    public String id;
    public List<Map<String, String>> locations;
    public List<String> requiredClientFields;
    public List<String> referralTypes;
    public boolean liabilityEnabled;
    public String liabilityCopy;
    /** Programs: ID, Name, ScheduleType (Class, Enrollment, Appointment), Online ("false": not offered online). */
    public List<Map<String, String>> programs;
    /** StudioLocale, UseRegionCurrency, ApptDirectConfirm, SubsInRed; LateCancelHours (cancel window, default 12). */
    public Map<String, String> settings;
    /** Teachers: ID, Name, Bio, ImageURL. */
    public List<Map<String, String>> staff;
    /**
     * Class schedules, each giving a class on its Days (1 = Monday .. 7 = Sunday) at Time for Minutes,
     * from day From to day To (relative to today): ID, Name, Description, Prereq, Program, Staff, Location,
     * Capacity, Booked (by others), Waitlist (places, default none), CanceledDays (day offsets, comma-separated).
     * A schedule of an Enrollment program is an enrollment (a workshop).
     */
    public List<Map<String, String>> schedules;
    /** Appointment kinds: ID, Name, Program, Minutes, Description. */
    public List<Map<String, String>> sessionTypes;
    /** When a teacher takes appointments: ID, Staff, SessionTypes, Location, Days, From, To (times of day). */
    public List<Map<String, String>> availability;
    /** Rooms an appointment can take: ID, Name, SessionTypes, Location. */
    public List<Map<String, String>> resources;
    /**
     * Clients' pricing options: ID, Client, Name, Programs, Count (sessions), Remaining (sessions left; absent:
     * the count less the visits it paid for, and never used up), Paid, Active, Expires (day offsets; Expires absent:
     * no end). Checkout adds the ones bought.
     */
    public List<Map<String, String>> services;
    /**
     * Services sold: ID, Name, Price, OnlinePrice, TaxRate (a fraction, rounded per line), TaxIncluded (an amount
     * in the price), Programs, Count (sessions), Days (valid for), TypeGroup, Online ("false": not sold online).
     */
    public List<Map<String, String>> catalog;
    /**
     * Sale lines: SaleID, Client, Day and Time (HH:mm, default 10:00) or Date (checkout), Description, Quantity, Price,
     * Discount, Tax, AmountPaid, PromotionCode.
     */
    public List<Map<String, String>> sales;
    /** Promotion codes, each once per client: ID, Code, Name, DiscountPercent or DiscountAmount, Services (ids; none: all), Expires. */
    public List<Map<String, String>> promoCodes;
    /** The card types the studio takes (Visa, MasterCard, AmericanExpress, Discover). */
    public List<String> acceptedCards;
    /** Card numbers the card processor declines. */
    public List<String> declinedCards;
    /**
     * Visits made before the app: Client, Day, and either Schedule (its first class from that day on) or SessionType, Staff,
     * Time (an appointment); SignedIn, LateCancelled, Unpaid.
     */
    public List<Map<String, String>> bookings;
    /** The classes, visits, waitlists and appointments, built from the above on first use. */
    transient SoapSchedule.Book book;
}
