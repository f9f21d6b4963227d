package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldaza.fma.server.utils.Endpoint;

import java.io.IOException;

/**
 * POST /issue/oauth2/token: the app's Basic client credential plus a JSON body (username,
 * password, scope, grant_type and, for a site's client, subscriberId; or grant_type refresh_token
 * with refresh_token). User "api_user" without a site gets an anonymous token.
 */
class TokenEndpoint implements HttpHandler {

    static final String ANONYMOUS_USER = "api_user";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !"/issue/oauth2/token".equals(exchange.getRequestURI().getPath())) {
            StandInServer.sendJson(exchange, 404, error("not_found", "No such endpoint"));
            return;
        }
        if (!("Basic " + Endpoint.PRODUCTION.baseHeader).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.sendJson(exchange, 401, error("invalid_client", "Unknown client"));
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.sendJson(exchange, 400, error("invalid_request", "The body is not a JSON object"));
            return;
        }
        Session session = issue(request);
        if (session == null) {
            StandInServer.sendJson(exchange, 401, error("invalid_grant", "Invalid credentials"));
            return;
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", session.accessToken);
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", (session.expiresAt - System.currentTimeMillis()) / 1000);
        token.addProperty("refresh_token", session.refreshToken);
        StandInServer.sendJson(exchange, 200, token.toString());
    }

    private static Session issue(JsonObject request) {
        Store store = Store.get();
        String grantType = string(request, "grant_type");
        if ("refresh_token".equals(grantType)) {
            return store.refresh(string(request, "refresh_token"));
        }
        if (!"password".equals(grantType)) {
            return null;
        }
        String username = string(request, "username");
        String siteId = string(request, "subscriberId");
        if (siteId == null) {
            return ANONYMOUS_USER.equals(username) ? store.issue(null, null) : null;
        }
        ClientRecord client = store.findClient(siteId, username);
        if (client == null || !client.password.equals(string(request, "password"))) {
            return null;
        }
        return store.issue(siteId, client);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
    }

    static String error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("error_description", description);
        return error.toString();
    }
}
