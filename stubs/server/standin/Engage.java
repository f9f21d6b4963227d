package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The studio app service (JSON under /api/): GET /api/owners/{ownerId}/gyms lists an owner's
 * studios (404 for an owner with none); GET /api/gyms/{gymId} answers a studio's info; POST
 * /api/gyms/{gymId}/devices (form clientid, deviceid) registers a device for the studio's messages.
 */
class Engage implements HttpHandler {

    private static final Pattern OWNER_GYMS = Pattern.compile("/api/owners/([^/]+)/gyms/?");
    private static final Pattern GYM = Pattern.compile("/api/gyms/([^/]+)/?");
    private static final Pattern DEVICES = Pattern.compile("/api/gyms/([^/]+)/devices/?");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        Matcher ownerGyms = OWNER_GYMS.matcher(path);
        Matcher gym = GYM.matcher(path);
        Matcher devices = DEVICES.matcher(path);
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
