package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the booking service's SOAP calls (POST /0_5/<Service>.asmx): reads the action from
 * the SOAPAction header and the Request element of the envelope, does the work against the Store
 * for the site and client of the bearer token, and answers with an {Action}Result element:
 * Status, ErrorCode, Message, the counts and the action's lists.
 */
public final class Soap {

    static final String NS = "http://clients.galrelor.com/api/0_5";

    /** Error codes of the results; the app turns a code into an HTTP-like status, so all are numeric. */
    static final String OK = "200", UNKNOWN_USER = "101", BAD_PASSWORD = "315", NO_CLIENT = "401",
            FAILED = "201", BAD_REQUEST = "400";

    private Soap() {
    }

    public static void handle(HttpExchange ex) {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Store store = Store.get();
            Session session = auth != null && auth.startsWith("Bearer ") ? store.session(auth.substring(7).trim()) : null;
            if (session == null) {
                send(ex, 401, "");
                return;
            }
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            action = action == null ? "" : action.replace("\"", "");
            action = action.substring(action.lastIndexOf('/') + 1);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element request = (Element) doc.getElementsByTagNameNS("*", "Request").item(0);
            Result result;
            synchronized (store) {
                result = dispatch(action, request, session, store);
            }
            if (result == null) {
                send(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown action "
                        + esc(action) + "</faultstring></soap:Fault>"));
                return;
            }
            send(ex, 200, envelope("<" + action + "Response xmlns=\"" + NS + "\"><" + action + "Result>"
                    + result + "</" + action + "Result></" + action + "Response>"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "");
            } catch (IOException ignored) {
                // the client is gone
            }
        }
    }

    private static Result dispatch(String action, Element req, Session session, Store store) {
        String siteId = session.siteId != null ? session.siteId : text(child(child(req, "SourceCredentials"), "SiteIDs"), "int");
        Site site = siteId == null ? null : store.sites.get(siteId);
        if (site == null) {
            return Result.fail("InvalidParameters", BAD_REQUEST, "Unknown site " + siteId);
        }
        ClientRecord me = session.client != null && siteId.equals(session.client.siteId) ? session.client : null;
        switch (action) {
            case "ValidateLogin":
                return validateLogin(store, site, me, text(req, "Username"), text(req, "Password"));
            case "GetClients": {
                if (me == null) {
                    return Result.fail("InvalidCredentials", NO_CLIENT, "No client is signed in");
                }
                Result r = Result.ok(1);
                r.body.append("<Clients>");
                writeClient(r.body, "Client", me, site, "true".equals(text(req, "ReturnStoredCCInfo")), null);
                r.body.append("</Clients>");
                return r;
            }
            case "AddOrUpdateClients":
                return addOrUpdateClient(store, site, me, child(child(req, "Clients"), "Client"));
            case "FunctionDataXml":
                return function(store, site, me, text(req, "FunctionName"), functionParams(req));
            case "GetLocations": {
                Result r = Result.ok(locations(site).size());
                r.body.append("<Locations>");
                for (Map<String, String> location : locations(site)) {
                    r.body.append("<Location>");
                    location.forEach((k, v) -> el(r.body, k, v));
                    if (!location.containsKey("SiteID") && site.id.matches("-?\\d+")) {
                        el(r.body, "SiteID", site.id);
                    }
                    r.body.append("</Location>");
                }
                r.body.append("</Locations>");
                return r;
            }
            case "SendUserNewPassword":
                // No mail leaves the stand-in: a known email is all it takes.
                return store.findClient(site.id, text(req, "UserEmail")) != null ? Result.ok(0)
                        : Result.fail("InvalidParameters", UNKNOWN_USER, "No client has this email address");
            case "GetRequiredClientFields":
                return strings("RequiredClientFields", site.requiredClientFields);
            case "GetClientReferralTypes":
                return strings("ReferralTypes", site.referralTypes);
            default: {
                Result sale = SoapSale.dispatch(action, req, site, me);
                return sale != null ? sale : SoapSchedule.dispatch(action, req, site, me);
            }
        }
    }

    private static Result validateLogin(Store store, Site site, ClientRecord me, String username, String password) {
        ClientRecord c;
        if (isEmpty(username) && isEmpty(password)) {
            // Sent with a user token only: the token is the login.
            c = me;
            if (c == null) {
                return Result.fail("InvalidCredentials", NO_CLIENT, "No client is signed in");
            }
        } else {
            c = store.findClient(site.id, username);
            if (c == null) {
                return Result.fail("InvalidCredentials", UNKNOWN_USER, "Invalid username");
            }
            if (password == null || !password.equals(c.password)) {
                return Result.fail("InvalidCredentials", BAD_PASSWORD, "Invalid password");
            }
        }
        Result r = Result.ok(1);
        writeClient(r.body, "Client", c, site, false, null);
        return r;
    }

    /** Adds a client at the site, or updates the signed-in one when the Client element has an ID. */
    private static Result addOrUpdateClient(Store store, Site site, ClientRecord me, Element sent) {
        Map<String, String> fields = new LinkedHashMap<>();
        String id = null;
        for (Element e : children(sent)) {
            String name = e.getLocalName();
            if ("ID".equals(name)) {
                id = e.getTextContent();
            } else if ("HomeLocation".equals(name)) {
                fields.put(name, text(e, "ID"));
            } else if ("ClientCreditCard".equals(name)) {
                storeCard(fields, e);
            } else if (!"Username".equals(name)) {
                fields.put(name, e.getTextContent());
            }
        }
        String password = fields.remove("Password");
        String email = fields.get("Email");
        ClientRecord target = null;
        String error = null;
        if (id != null) {
            target = me;
            if (me == null || !id.equals(me.id)) {
                error = "Only the signed-in client can be updated";
            }
        } else if (isEmpty(email)) {
            error = "Email is required";
        }
        ClientRecord other = isEmpty(email) ? null : store.findClient(site.id, email);
        if (error == null && other != null && other != target) {
            error = "The email address " + email + " is already used by another client";
        }
        if (error != null) {
            ClientRecord echo = new ClientRecord();
            echo.id = id;
            echo.siteId = site.id;
            echo.fields = fields;
            Result r = Result.fail("FailedAction", FAILED, error);
            r.body.append("<Clients>");
            writeClient(r.body, "Client", echo, site, false, error);
            r.body.append("</Clients>");
            return r;
        }
        if (target == null) {
            target = new ClientRecord();
            target.id = newClientId(store);
            target.siteId = site.id;
            target.password = password;
            target.fields = new LinkedHashMap<>();
            store.clients.add(target);
        } else if (!isEmpty(password)) {
            target.password = password;
        }
        target.fields.putAll(fields);
        Result r = Result.ok(1);
        r.body.append("<Clients>");
        writeClient(r.body, "Client", target, site, false, null);
        r.body.append("</Clients>");
        return r;
    }

    /** Keeps the last four digits of a sent card number and the card type it shows, never the number. */
    private static void storeCard(Map<String, String> fields, Element card) {
        String number = null;
        for (Element e : children(card)) {
            if ("CardNumber".equals(e.getLocalName())) {
                number = e.getTextContent().replaceAll("\\D", "");
            } else {
                fields.put("ClientCreditCard." + e.getLocalName(), e.getTextContent());
            }
        }
        if (number != null) {
            fields.put("ClientCreditCard.LastFour", number.length() > 4 ? number.substring(number.length() - 4) : number);
            String type = cardType(number);
            if (type != null) {
                fields.put("ClientCreditCard.CardType", type);
            }
        }
    }

    /** The type a card number shows by its first digits; null when unknown. */
    static String cardType(String number) {
        return number.startsWith("4") ? "Visa" : number.matches("5[1-5].*|2.*") ? "MasterCard"
                : number.matches("3[47].*") ? "AmericanExpress" : number.startsWith("6") ? "Discover" : null;
    }

    private static Result function(Store store, Site site, ClientRecord me, String name, Map<String, String> params) {
        List<Map<String, String>> rows = new ArrayList<>();
        if ("ClientsMatchingNames".equals(name)) {
            String first = trim(params.get("FirstName")), last = trim(params.get("LastName"));
            for (ClientRecord c : store.clients) {
                if (site.id.equals(c.siteId) && first.equalsIgnoreCase(trim(c.fields.get("FirstName")))
                        && last.equalsIgnoreCase(trim(c.fields.get("LastName")))) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("ID", c.id);
                    row.put("FirstName", c.fields.get("FirstName"));
                    row.put("LastName", c.fields.get("LastName"));
                    row.put("Email", c.fields.get("Email"));
                    rows.add(row);
                }
            }
        } else if ("LiabilityInfo".equals(name)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("LiabilityEnabled", String.valueOf(site.liabilityEnabled));
            row.put("LiabilityCopy", site.liabilityCopy);
            rows.add(row);
        } else {
            Result r = SoapSchedule.function(name, params, site, me);
            return r != null ? r : Result.fail("InvalidParameters", BAD_REQUEST, "Unknown function " + name);
        }
        Result r = Result.ok(rows.size());
        r.body.append("<Results>");
        for (Map<String, String> row : rows) {
            r.body.append("<Row>");
            row.forEach((k, v) -> el(r.body, k, v));
            r.body.append("</Row>");
        }
        r.body.append("</Results>");
        return r;
    }

    private static Map<String, String> functionParams(Element req) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element p : children(child(req, "FunctionParams"))) {
            params.put(text(p, "ParamName"), text(p, "ParamValue"));
        }
        return params;
    }

    static Result strings(String listName, List<String> values) {
        List<String> list = values != null ? values : Collections.<String>emptyList();
        Result r = Result.ok(list.size());
        r.body.append('<').append(listName).append('>');
        for (String value : list) {
            el(r.body, "string", value);
        }
        r.body.append("</").append(listName).append('>');
        return r;
    }

    /**
     * Writes a client with its fields under their element names; the card (fields
     * "ClientCreditCard.*") only when asked for.
     */
    static void writeClient(StringBuilder sb, String tag, ClientRecord c, Site site, boolean withCard, String message) {
        sb.append('<').append(tag).append('>');
        el(sb, "ID", c.id);
        el(sb, "Inactive", String.valueOf(c.inactive));
        StringBuilder card = new StringBuilder();
        for (Map.Entry<String, String> f : c.fields.entrySet()) {
            String name = f.getKey();
            if (name.startsWith("ClientCreditCard.")) {
                el(card, name.substring(name.indexOf('.') + 1), f.getValue());
            } else if ("HomeLocation".equals(name)) {
                sb.append("<HomeLocation>");
                el(sb, "ID", f.getValue());
                for (Map<String, String> location : locations(site)) {
                    if (String.valueOf(f.getValue()).equals(location.get("ID"))) {
                        el(sb, "Name", location.get("Name"));
                    }
                }
                sb.append("</HomeLocation>");
            } else {
                el(sb, name, f.getValue());
            }
        }
        if (!c.fields.containsKey("AccountBalance")) {
            el(sb, "AccountBalance", "0");
        }
        if (withCard && card.length() > 0) {
            sb.append("<ClientCreditCard>").append(card).append("</ClientCreditCard>");
        }
        if (message != null) {
            sb.append("<Messages>");
            el(sb, "string", message);
            sb.append("</Messages>");
        }
        sb.append("</").append(tag).append('>');
    }

    private static List<Map<String, String>> locations(Site site) {
        return site.locations != null ? site.locations : Collections.<Map<String, String>>emptyList();
    }

    private static String newClientId(Store store) {
        long max = 100000;
        for (ClientRecord c : store.clients) {
            if (c.id != null && c.id.matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(c.id));
            }
        }
        return String.valueOf(max + 1);
    }

    /** The common fields of a result, then the action's own elements in body. */
    static final class Result {
        final String status, errorCode, message;
        final int count;
        final StringBuilder body = new StringBuilder();

        Result(String status, String errorCode, String message, int count) {
            this.status = status;
            this.errorCode = errorCode;
            this.message = message;
            this.count = count;
        }

        static Result ok(int count) {
            return new Result("Success", OK, null, count);
        }

        static Result fail(String status, String errorCode, String message) {
            return new Result(status, errorCode, message, 0);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            el(sb, "Status", status);
            el(sb, "ErrorCode", errorCode);
            el(sb, "Message", message);
            // This stub always reports full detail and a single page, whatever detail level, page
            // size or page index the request sends. The service itself honours the requested
            // detail and splits long results into pages.
            el(sb, "XMLDetail", "Full");
            el(sb, "ResultCount", String.valueOf(count));
            el(sb, "CurrentPageIndex", "0");
            el(sb, "TotalPageCount", "1");
            return sb.append(body).toString();
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    static Element child(Element parent, String localName) {
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    static void el(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>');
        if (value != null) {
            sb.append(esc(value));
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
