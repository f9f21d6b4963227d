/*
 * Routes each request by trying every path pattern and taking the first branch whose pattern
 * matches and whose lookup finds data. An unknown studio, group or device therefore falls through
 * to 404, and a POST anywhere but a known studio's devices path gets 405. Studios and registered
 * devices live in the shared Store.get(), and a device that a POST adds there is what later lets
 * its message pages answer. The body is read before routing, even for a GET. A page holds
 * MESSAGES_PAGE_SIZE entries, so page 2 covers entries 20 to 29 of the messages that carry no
 * deviceid or carry this device's id.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The studio app service (JSON under /api/): GET /api/owners/{ownerId}/gyms lists an owner's
 * studios (404 for an owner with none); GET /api/gyms/{gymId} answers a studio's info; POST
 * /api/gyms/{gymId}/devices (form clientid, deviceid) registers a device for the studio's messages;
 * GET /api/gyms/{gymId}/promo_groups/{groupId}/promos lists a promotion group's promotions (404 for a
 * group the studio's info doesn't list); GET /api/gyms/{gymId}/devices/{deviceId}/messages?page=N
 * answers page N (from 0) of the messages a registered device gets, with their total (404 for a
 * device not registered for the studio).
 */
class Engage implements HttpHandler {

    private static final Pattern OWNER_GYMS = Pattern.compile("/api/owners/([^/]+)/gyms/?");
    private static final Pattern GYM = Pattern.compile("/api/gyms/([^/]+)/?");
    private static final Pattern DEVICES = Pattern.compile("/api/gyms/([^/]+)/devices/?");
    private static final Pattern PROMOS = Pattern.compile("/api/gyms/([^/]+)/promo_groups/([^/]+)/promos/?");
    private static final Pattern MESSAGES = Pattern.compile("/api/gyms/([^/]+)/devices/([^/]+)/messages/?");
    static final int MESSAGES_PAGE_SIZE = 10;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        Matcher ownerGyms = OWNER_GYMS.matcher(path);
        Matcher gym = GYM.matcher(path);
        Matcher devices = DEVICES.matcher(path);
        Matcher promos = PROMOS.matcher(path);
        Matcher messages = MESSAGES.matcher(path);
        if ("POST".equals(exchange.getRequestMethod()) && devices.matches() && studio(devices.group(1)) != null) {
            Map<String, String> device = form(body);
            device.put("gymid", devices.group(1));
            Store.get().devices.add(device);
            StandInServer.sendJson(exchange, 200, "{}");
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.sendJson(exchange, 405, TokenEndpoint.error("method_not_allowed", path));
        } else if (ownerGyms.matches() && gyms(ownerGyms.group(1)).getAsJsonArray("gyms").size() > 0) {
            StandInServer.sendJson(exchange, 200, gyms(ownerGyms.group(1)).toString());
        } else if (gym.matches() && studio(gym.group(1)) != null) {
            JsonObject info = studio(gym.group(1)).info.deepCopy();
            info.addProperty("id", gym.group(1));
            StandInServer.sendJson(exchange, 200, info.toString());
        } else if (promos.matches() && promos(promos.group(1), promos.group(2)) != null) {
            StandInServer.sendJson(exchange, 200, promos(promos.group(1), promos.group(2)).toString());
        } else if (messages.matches() && messages(messages.group(1), messages.group(2), exchange) != null) {
            StandInServer.sendJson(exchange, 200, messages(messages.group(1), messages.group(2), exchange).toString());
        } else {
            StandInServer.sendJson(exchange, 404, TokenEndpoint.error("not_found", path));
        }
    }

    private static JsonObject gyms(String ownerId) {
        JsonArray gyms = new JsonArray();
        for (Studio studio : Store.get().studios) {
            if (studio.ownerId.equals(ownerId)) {
                JsonObject gym = new JsonObject();
                gym.addProperty("id", studio.id);
                gym.addProperty("studioid", studio.studioId);
                gym.addProperty("name", studio.name);
                gym.addProperty("country", studio.country);
                gym.addProperty("state", studio.state);
                gyms.add(gym);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("gyms", gyms);
        return answer;
    }

    /** The group's promotions, their images as URLs on the plain server; null for an unknown group. */
    private static JsonObject promos(String gymId, String groupId) {
        Studio studio = studio(gymId);
        JsonArray groups = studio == null || studio.info == null ? null : studio.info.getAsJsonArray("promo_groups");
        boolean known = false;
        for (int i = 0; groups != null && i < groups.size(); i++) {
            known |= groupId.equals(groups.get(i).getAsJsonObject().get("id").getAsString());
        }
        if (!known) {
            return null;
        }
        JsonArray promos = new JsonArray();
        for (JsonElement seeded : studio.promos != null ? studio.promos : new JsonArray()) {
            JsonObject promo = seeded.getAsJsonObject().deepCopy();
            if (groupId.equals(promo.remove("group").getAsString())) {
                promo.addProperty("url", "http://localhost:" + StandInServer.HTTP_PORT + "/images/" + promo.remove("image").getAsString());
                promos.add(promo);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("promos", promos);
        return answer;
    }

    /** The asked page of the device's messages and their total; null when the device isn't registered. */
    private static JsonObject messages(String gymId, String deviceId, HttpExchange exchange) throws IOException {
        Studio studio = studio(gymId);
        boolean registered = false;
        for (Map<String, String> device : Store.get().devices) {
            registered |= gymId.equals(device.get("gymid")) && deviceId.equals(device.get("deviceid"));
        }
        if (studio == null || !registered) {
            return null;
        }
        List<JsonObject> received = new ArrayList<>();
        for (JsonElement message : studio.messages != null ? studio.messages : new JsonArray()) {
            JsonElement to = message.getAsJsonObject().get("deviceid");
            if (to == null || deviceId.equals(to.getAsString())) {
                received.add(message.getAsJsonObject());
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        int from = Integer.parseInt(form(query != null ? query : "").getOrDefault("page", "0")) * MESSAGES_PAGE_SIZE;
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + MESSAGES_PAGE_SIZE, received.size()); i++) {
            JsonObject message = received.get(i).deepCopy();
            message.remove("deviceid");
            page.add(message);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", received.size());
        answer.add("messages", page);
        return answer;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static Studio studio(String gymId) {
        for (Studio studio : Store.get().studios) {
            if (studio.id.equals(gymId)) {
                return studio;
            }
        }
        return null;
    }
}
