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
}
