package standin;

import java.util.Map;

/** A client of a site; fields hold the SOAP element names and values, the login is fields.get("Email"). */
public class ClientRecord {
    public String id;
    public String siteId;
    public String password;
    public boolean inactive;
    public Map<String, String> fields;
}
