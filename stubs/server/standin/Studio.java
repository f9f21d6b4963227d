package standin;

import com.google.gson.JsonObject;

/** A studio of an owner, as the studio app service lists it; info is its info JSON, sent as is. */
public class Studio {
    public String id;
    public int studioId;
    public String name, country, state;
    public String ownerId;
    public JsonObject info;
}
