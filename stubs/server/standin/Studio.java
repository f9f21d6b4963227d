package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** A studio of an owner, as the studio app service lists it; info is its info JSON, sent as is. */
public class Studio {
    public String id;
    public int studioId;
    public String name, country, state;
    public String ownerId;
    public JsonObject info;
    /** Its promotions: group (an id in info.promo_groups), title, image (a file in stubs/server/images), link, flurryIdentifier. */
    public JsonArray promos;
    /** Its messages, newest first: title, message, sent; one with a deviceid goes to that device only. */
    public JsonArray messages;
}
