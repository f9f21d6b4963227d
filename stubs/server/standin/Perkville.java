/*
 * Each request runs under the class lock, on the data that data() parses from the seed file's
 * perkville section. It parses again only once Store.get() returns another Store, so changes that
 * calls make last until then. The business is looked up from the path before the credentials are
 * checked, so a path that doesn't match, or that names no business, gets 404 rather than 401. The
 * Authorization header must equal exactly the Basic value built from the business's username and
 * password. Members are found by email, ignoring case. An inactive member can still be read with
 * GET members, but other calls on it get 404. POST members makes a new member with 201, or
 * reactivates an inactive one with 200. A redeemed perk must be of type REDEEM; its points leave
 * the balance, and its voucher takes the highest voucher id across all businesses plus one, which
 * is 9001 when there are none.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loyalty service (Perkville) on the plain HTTP port. Every call names a business and carries
 * its Basic credentials (401 otherwise); parameters come in the query. Under /businesses/{id}/:
 * GET perks/ lists its perks; GET members/?email a member's balance (404 for no member); POST
 * members/?email,first_name,last_name,location_id adds a member or reactivates one; POST
 * invitations/?email,friend_email,location_id invites a friend who is not a member; POST
 * vouchers/?email,perk_id,location_id redeems a perk when the balance covers it, making a voucher;
 * GET vouchers/?email a member's vouchers. Answers {"success":true,...}; errors
 * {"success":false,"errors":[{"message","code"}]} with a 4xx. Its data is the "perkville" section of
 * seed.json, seeded again whenever the Store is.
 */
public class Perkville implements HttpHandler {

    private static final Pattern PATH = Pattern.compile("/businesses/([^/]+)/(perks|members|invitations|vouchers)/?");

    public static class Business {
        public int id;
        public String username, password;
    }

    public static class Perk {
        public int business, id, points;
        public String title, type;
    }

    public static class Member {
        public int business, balance;
        public boolean active;
        public String email, first_name, last_name;
    }

    public static class Voucher {
        public int business, id, perk_id, points;
        public String email, perk_title, code, status, created, location_id;
    }

    public static class Data {
        public List<Business> businesses;
        public List<Perk> perks;
        public List<Member> members;
        public List<Voucher> vouchers;
        public List<Map<String, String>> invitations = new ArrayList<>();
    }

    private static final Gson GSON = new Gson();
    private static Data data;
    private static Store seededFor;

    /** The loyalty data, seeded again after each Store.reset(). */
    public static synchronized Data data() {
        if (seededFor != Store.get()) {
            try (Reader reader = Files.newBufferedReader(Paths.get(Store.SEED_FILE), StandardCharsets.UTF_8)) {
                JsonElement seed = JsonParser.parseReader(reader).getAsJsonObject().get("perkville");
                data = GSON.fromJson(seed, Data.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            seededFor = Store.get();
        }
        return data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (Perkville.class) {
            answer(exchange, data());
        }
    }

    private static void answer(HttpExchange exchange, Data data) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        Business business = null;
        for (Business b : data.businesses) {
            business = path.matches() && String.valueOf(b.id).equals(path.group(1)) ? b : business;
        }
        if (business == null) {
            error(exchange, 404, "Not found", "PKVNotFound");
            return;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (business.username + ":" + business.password).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "Invalid username or password", "PKVAuthenticationError");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String call = exchange.getRequestMethod() + " " + path.group(2);
        Member member = member(data, business.id, query.get("email"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        int status = 200;
        if (call.equals("GET perks")) {
            JsonArray perks = new JsonArray();
            for (Perk perk : data.perks) {
                if (perk.business == business.id) {
                    perks.add(GSON.toJsonTree(perk));
                }
            }
            answer.add("perks", perks);
        } else if (call.equals("POST members")) {
            if (query.getOrDefault("email", "").isEmpty()) {
                error(exchange, 400, "An email is required", "PKVInvalidEmail");
                return;
            } else if (member != null && member.active) {
                error(exchange, 400, member.email + " is already a member", "PKVAlreadyMember");
                return;
            } else if (member == null) {
                member = new Member();
                member.business = business.id;
                member.email = query.get("email");
                data.members.add(member);
                status = 201;
            }
            member.active = true;
            member.first_name = query.get("first_name");
            member.last_name = query.get("last_name");
            answer.add("entity", GSON.toJsonTree(member));
        } else if (member == null || (!member.active && !call.equals("GET members"))) {
            error(exchange, 404, query.get("email") + " is not a member", "PKVMemberNotFound");
            return;
        } else if (call.equals("GET members")) {
            answer.add("entity", GSON.toJsonTree(member));
        } else if (call.equals("POST invitations")) {
            String friend = query.getOrDefault("friend_email", "");
            if (!friend.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                error(exchange, 400, "Enter a valid email address", "PKVInvalidEmail");
                return;
            } else if (member(data, business.id, friend) != null) {
                error(exchange, 400, friend + " is already a member", "PKVAlreadyMember");
                return;
            }
            Map<String, String> invitation = new HashMap<>(query);
            invitation.put("business", String.valueOf(business.id));
            data.invitations.add(invitation);
            status = 201;
        } else if (call.equals("POST vouchers")) {
            Perk perk = null;
            for (Perk p : data.perks) {
                perk = p.business == business.id && "REDEEM".equals(p.type)
                        && String.valueOf(p.id).equals(query.get("perk_id")) ? p : perk;
            }
            if (perk == null) {
                error(exchange, 404, "No such perk to redeem", "PKVPerkNotFound");
                return;
            } else if (member.balance < perk.points) {
                error(exchange, 400, "Not enough points: " + perk.title + " needs " + perk.points
                        + ", the balance is " + member.balance, "PKVNotEnoughPointsError");
                return;
            }
            member.balance -= perk.points;
            Voucher voucher = new Voucher();
            voucher.business = business.id;
            voucher.id = data.vouchers.stream().mapToInt(v -> v.id).max().orElse(9000) + 1;
            voucher.email = member.email;
            voucher.perk_id = perk.id;
            voucher.perk_title = perk.title;
            voucher.points = perk.points;
            voucher.code = "PKV-" + voucher.id;
            voucher.status = "ACTIVE";
            voucher.created = LocalDate.now().toString();
            voucher.location_id = query.get("location_id");
            data.vouchers.add(voucher);
            answer.add("voucher", GSON.toJsonTree(voucher));
            status = 201;
        } else if (call.equals("GET vouchers")) {
            JsonArray vouchers = new JsonArray();
            for (Voucher voucher : data.vouchers) {
                if (voucher.business == business.id && voucher.email.equalsIgnoreCase(member.email)) {
                    vouchers.add(GSON.toJsonTree(voucher));
                }
            }
            answer.add("vouchers", vouchers);
        } else {
            error(exchange, 405, "Method not allowed", "PKVMethodNotAllowed");
            return;
        }
        StandInServer.sendJson(exchange, status, answer.toString());
    }

    private static Member member(Data data, int business, String email) {
        for (Member member : data.members) {
            if (member.business == business && member.email.equalsIgnoreCase(email)) {
                return member;
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int status, String message, String code) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("errors", errors);
        StandInServer.sendJson(exchange, status, answer.toString());
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
