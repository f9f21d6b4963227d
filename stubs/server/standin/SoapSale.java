/*
 * Answers the booking service's sale and account calls from one site's lists held in memory, and
 * never contacts an outside system. dispatch routes each action and serves the account actions
 * only for the signed-in client. checkout prices the cart and checks the payments against the
 * seed. It then appends sale lines to site.sales and new pricing options to site.services, which
 * the schedule calls draw on when a client books.
 */
package standin;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Soap.child;
import static standin.Soap.children;
import static standin.Soap.el;
import static standin.Soap.text;
import static standin.SoapSchedule.*;

/**
 * The booking service's sale calls and the client's account: the services sold online, the
 * client's pricing options, balance and purchases, promotion codes, the card types taken, and the
 * checkout, which checks the payments against the cart, records the sale and gives the client the
 * pricing options bought.
 */
final class SoapSale {

    /** How far the payments may miss the cart's total and still be answered with the total to pay. */
    private static final BigDecimal PENNIES = new BigDecimal("0.05");

    private SoapSale() {
    }

    /** The answer to a sale or account action, or null when the action is not one of these. */
    static Soap.Result dispatch(String action, Element req, Site site, ClientRecord me) {
        switch (action) {
            case "GetServices":
                return services(site, req);
            case "GetAcceptedCardType":
                return Soap.strings("CardTypes", site.acceptedCards);
            default:
                break;
        }
        if (!action.matches("GetClientServices|GetClientAccountBalances|GetClientPurchases|GetPromoForClientWithPromoCode"
                + "|CheckoutShoppingCart")) {
            return null;
        }
        String client = action.equals("GetClientAccountBalances") ? (ints(req, "ClientIDs").isEmpty() ? null
                : ints(req, "ClientIDs").get(0)) : text(req, "ClientID");
        if (me == null || !me.id.equals(client)) {
            return Soap.Result.fail("InvalidCredentials", Soap.NO_CLIENT, "Only the signed-in client's account can be used");
        }
        switch (action) {
            case "GetClientServices":
                return clientServices(site, me, req);
            case "GetClientAccountBalances": {
                StringBuilder sb = new StringBuilder("<Clients>");
                Soap.writeClient(sb, "Client", me, site, false, null);
                return ok(1, sb.append("</Clients>"));
            }
            case "GetClientPurchases":
                return purchases(site, me, req);
            case "GetPromoForClientWithPromoCode": {
                Map<String, String> promo = promo(site, me, text(req, "PromotionCode"));
                StringBuilder sb = new StringBuilder("<Promotions>");
                if (promo != null) {
                    writePromo(sb, promo);
                }
                return ok(promo != null ? 1 : 0, sb.append("</Promotions>"));
            }
            default:
                return checkout(site, me, req);
        }
    }

    static Soap.Result services(Site site, Element req) {
        List<String> programs = programs(site, req);
        StringBuilder sb = new StringBuilder("<Services>");
        int n = 0;
        for (Map<String, String> s : list(site.catalog)) {
            if (!"false".equals(s.get("Online")) && (programs.isEmpty() || intersects(programs, split(s.get("Programs"))))) {
                sb.append("<Service>");
                el(sb, "ID", s.get("ID"));
                el(sb, "Name", s.get("Name"));
                el(sb, "Price", money(s, "Price").toPlainString());
                el(sb, "OnlinePrice", money(s, "OnlinePrice").toPlainString());
                el(sb, "TaxRate", String.valueOf(rate(s)));
                el(sb, "TaxIncluded", money(s, "TaxIncluded").toPlainString());
                el(sb, "ProgramID", split(s.get("Programs")).isEmpty() ? null : split(s.get("Programs")).get(0));
                el(sb, "Count", String.valueOf(num(s, "Count", 1)));
                el(sb, "TypeGroup", s.get("TypeGroup"));
                sb.append("</Service>");
                n++;
            }
        }
        return ok(n, sb.append("</Services>"));
    }

    /** The client's pricing options in use in the range, for the programs or session types asked (any when none). */
    static Soap.Result clientServices(Site site, ClientRecord me, Element req) {
        List<String> programs = programs(site, req);
        Date from = dayStart(date(text(req, "StartDate"))), to = dayEnd(date(text(req, "EndDate")));
        boolean activeOnly = "true".equals(text(req, "ShowActiveOnly"));
        StringBuilder sb = new StringBuilder("<ClientServices>");
        int n = 0;
        for (Map<String, String> s : list(site.services)) {
            Date active = day(num(s, "Active", 0), null), expires = expiration(s);
            if (s.get("Client").equals(me.id) && (programs.isEmpty() || intersects(programs, split(s.get("Programs"))))
                    && (from == null || !expires.before(from)) && (to == null || !active.after(to))
                    && (!activeOnly || usable(s))) {
                sb.append("<ClientService>");
                el(sb, "ID", s.get("ID"));
                el(sb, "Name", s.get("Name"));
                el(sb, "PaymentDate", s.containsKey("Paid") ? format(day(num(s, "Paid", 0), null)) : null);
                el(sb, "ActiveDate", format(active));
                el(sb, "ExpirationDate", format(expires));
                el(sb, "Count", String.valueOf(num(s, "Count", 0)));
                el(sb, "Remaining", String.valueOf(remaining(site, s)));
                el(sb, "Current", String.valueOf(usable(s) && remaining(site, s) > 0));
                sb.append("</ClientService>");
                n++;
            }
        }
        return ok(n, sb.append("</ClientServices>"));
    }

    static Soap.Result purchases(Site site, ClientRecord me, Element req) {
        Date from = dayStart(date(text(req, "StartDate"))), to = dayEnd(date(text(req, "EndDate")));
        StringBuilder sb = new StringBuilder("<Purchases>");
        int n = 0;
        for (Map<String, String> row : list(site.sales)) {
            Date when = saleDate(row);
            if (row.get("Client").equals(me.id) && (from == null || !when.before(from)) && (to == null || !when.after(to))) {
                sb.append("<SaleItem>");
                el(sb, "SaleID", row.get("SaleID"));
                el(sb, "SaleDateTime", format(when));
                el(sb, "Description", row.get("Description"));
                el(sb, "Quantity", String.valueOf(num(row, "Quantity", 1)));
                for (String key : new String[]{"Price", "Discount", "Tax", "AmountPaid"}) {
                    el(sb, key, money(row, key).toPlainString());
                }
                sb.append("</SaleItem>");
                n++;
            }
        }
        return ok(n, sb.append("</Purchases>"));
    }

    /**
     * Prices the cart (the promotion off the online price, then the tax of each line rounded half up),
     * checks that the payments make its total, the card and the account credit, then records the
     * sale, takes the credit and gives the client a pricing option per service bought.
     */
    static Soap.Result checkout(Site site, ClientRecord me, Element req) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Element item : children(child(req, "CartItems"))) {
            String id = text(child(item, "Item"), "ID");
            Map<String, String> s = find(list(site.catalog), x -> x.get("ID").equals(id) && !"false".equals(x.get("Online")));
            if (s == null) {
                return fail("The service " + id + " is not sold online");
            }
            String quantity = text(item, "Quantity");
            for (int i = quantity == null || quantity.isEmpty() ? 1 : Integer.parseInt(quantity.trim()); i > 0; i--) {
                items.add(s);
            }
        }
        if (items.isEmpty()) {
            return fail("The cart is empty");
        }
        String code = text(req, "PromotionCode");
        Map<String, String> promo = code == null || code.isEmpty() ? null : promo(site, me, code);
        if (code != null && !code.isEmpty() && promo == null) {
            return fail("The promotion code " + code + " is not valid");
        }
        BigDecimal subTotal = BigDecimal.ZERO, discountTotal = BigDecimal.ZERO, taxTotal = BigDecimal.ZERO;
        List<Map<String, String>> lines = new ArrayList<>();
        for (Map<String, String> s : items) {
            BigDecimal price = money(s, "OnlinePrice");
            BigDecimal net = promo != null && (split(promo.get("Services")).isEmpty() || split(promo.get("Services")).contains(s.get("ID")))
                    ? discounted(price, promo) : price;
            BigDecimal tax = net.multiply(BigDecimal.valueOf(rate(s))).setScale(2, RoundingMode.HALF_UP);
            Map<String, String> line = new LinkedHashMap<>();
            line.put("Client", me.id);
            line.put("Description", s.get("Name"));
            line.put("Quantity", "1");
            line.put("Price", price.toPlainString());
            line.put("Discount", price.subtract(net).toPlainString());
            line.put("Tax", tax.toPlainString());
            line.put("AmountPaid", net.add(tax).toPlainString());
            lines.add(line);
            subTotal = subTotal.add(net);
            discountTotal = discountTotal.add(price.subtract(net));
            taxTotal = taxTotal.add(tax);
        }
        BigDecimal total = subTotal.add(taxTotal);
        Element payments = child(req, "Payments");
        Element card = child(payments, "CreditCardInfo"), stored = child(payments, "StoredCardInfo");
        Element account = child(payments, "DebitAccountInfo"), comp = child(payments, "CompInfo");
        BigDecimal paid = BigDecimal.ZERO;
        for (Element payment : children(payments)) {
            paid = paid.add(amount(text(payment, "Amount")));
        }
        if (comp != null && total.signum() != 0) {
            return fail("The cart costs " + total + ": only a free cart can be comped");
        }
        if (paid.compareTo(total) != 0) {
            Soap.Result r = fail("The payments (" + paid.setScale(2, RoundingMode.HALF_UP) + ") do not make the cart's total ("
                    + total + ")");
            if (comp == null && paid.subtract(total).abs().compareTo(PENNIES) <= 0) {
                writeCart(r.body, null, subTotal, discountTotal, taxTotal);
            }
            return r;
        }
        String cardError = card != null ? checkCard(site, card) : stored != null ? checkStoredCard(me, text(stored, "LastFour")) : null;
        if (cardError != null) {
            return fail(cardError);
        }
        // The stub takes the debit only from the AccountBalance kept on the client record in
        // memory, and no ledger outside this process is read or changed.
        BigDecimal balance = money(me.fields, "AccountBalance"), debit = account == null ? BigDecimal.ZERO : amount(text(account, "Amount"));
        if (debit.signum() > 0 && debit.compareTo(balance) > 0) {
            return fail("The account balance (" + balance + ") does not cover " + debit);
        }
        me.fields.put("AccountBalance", balance.subtract(debit).toPlainString());
        if (site.sales == null) {
            site.sales = new ArrayList<>();
        }
        // The stub numbers a sale one above the highest SaleID already in site.sales, and never
        // below 3001, so the numbering holds only for the life of these in-memory lists.
        String saleId = String.valueOf(nextId(site.sales, "SaleID", 3000));
        String now = format(new Date());
        for (int i = 0; i < lines.size(); i++) {
            Map<String, String> line = lines.get(i), s = items.get(i);
            line.put("SaleID", saleId);
            line.put("Date", now);
            if (promo != null) {
                line.put("PromotionCode", promo.get("Code"));
            }
            site.sales.add(line);
            Map<String, String> option = new LinkedHashMap<>();
            option.put("ID", String.valueOf(nextId(site.services, "ID", 700)));
            option.put("Client", me.id);
            option.put("Name", s.get("Name"));
            option.put("Programs", s.get("Programs"));
            option.put("Count", String.valueOf(num(s, "Count", 1)));
            option.put("Remaining", String.valueOf(num(s, "Count", 1)));
            option.put("Paid", "0");
            option.put("Active", "0");
            option.put("Expires", String.valueOf(num(s, "Days", 30)));
            site.services.add(option);
        }
        Soap.Result r = ok(1, new StringBuilder());
        writeCart(r.body, saleId, subTotal, discountTotal, taxTotal);
        return r;
    }

    /** What is wrong with a new card: its number (Luhn), its type, its expiry, or the processor declines it. */
    static String checkCard(Site site, Element card) {
        String number = String.valueOf(text(card, "CreditCardNumber")).replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return "The card number is not valid";
        }
        String type = Soap.cardType(number);
        if (type == null || !list(site.acceptedCards).contains(type)) {
            return "The studio does not take " + (type != null ? type : "these") + " cards";
        }
        String month = text(card, "ExpMonth"), year = text(card, "ExpYear");
        if (month == null || year == null || !month.matches("\\d{1,2}") || !year.matches("\\d{4}")
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            return "The card's expiration date is not valid";
        }
        if (expired(month, year)) {
            return "The card has expired";
        }
        return list(site.declinedCards).contains(number) ? "The card was declined" : null;
    }

    static String checkStoredCard(ClientRecord me, String lastFour) {
        if (lastFour == null || !lastFour.equals(me.fields.get("ClientCreditCard.LastFour"))) {
            return "The client has no stored card ending in " + lastFour;
        }
        String month = me.fields.get("ClientCreditCard.ExpMonth"), year = me.fields.get("ClientCreditCard.ExpYear");
        return month != null && year != null && expired(month, year) ? "The stored card has expired" : null;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    static boolean expired(String month, String year) {
        Calendar now = Calendar.getInstance();
        int y = Integer.parseInt(year.trim()), m = Integer.parseInt(month.trim());
        return y < now.get(Calendar.YEAR) || y == now.get(Calendar.YEAR) && m < now.get(Calendar.MONTH) + 1;
    }

    /** A promotion code the client may use: known (any case), not expired, and not used in one of the client's sales. */
    static Map<String, String> promo(Site site, ClientRecord me, String code) {
        Map<String, String> promo = find(list(site.promoCodes), p -> p.get("Code").equalsIgnoreCase(String.valueOf(code).trim()));
        if (promo == null || promo.containsKey("Expires") && expiration(promo).before(new Date())) {
            return null;
        }
        return find(list(site.sales), s -> s.get("Client").equals(me.id) && promo.get("Code").equals(s.get("PromotionCode"))) == null
                ? promo : null;
    }

    /** The price less the promotion's discount, to the cent (half even, as the app does) and not below zero. */
    static BigDecimal discounted(BigDecimal price, Map<String, String> promo) {
        BigDecimal p = promo.containsKey("DiscountPercent")
                ? price.multiply(BigDecimal.valueOf(100).subtract(new BigDecimal(promo.get("DiscountPercent")))).divide(BigDecimal.valueOf(100))
                : price.subtract(money(promo, "DiscountAmount"));
        return p.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_EVEN);
    }

    /** True while a pricing option can pay for a session: active and not expired. */
    static boolean usable(Map<String, String> s) {
        Date now = new Date();
        return !day(num(s, "Active", 0), null).after(now) && !expiration(s).before(now);
    }

    /** The sessions left: kept on the option when it has a count, else its count less the visits it paid for. */
    static int remaining(Site site, Map<String, String> s) {
        if (s.containsKey("Remaining")) {
            return num(s, "Remaining", 0);
        }
        int used = 0;
        for (SoapSchedule.Visit v : book(site).visits) {
            used += v.service == s ? 1 : 0;
        }
        return Math.max(0, num(s, "Count", 0) - used);
    }

    static void writePromo(StringBuilder sb, Map<String, String> p) {
        sb.append("<Promotion>");
        el(sb, "ID", p.get("ID"));
        el(sb, "Code", p.get("Code"));
        el(sb, "Name", p.get("Name"));
        el(sb, "DiscountPercent", p.get("DiscountPercent"));
        el(sb, "DiscountAmount", p.get("DiscountAmount"));
        sb.append("<ServiceIDs>");
        for (String id : split(p.get("Services"))) {
            el(sb, "string", id);
        }
        sb.append("</ServiceIDs></Promotion>");
    }

    static void writeCart(StringBuilder sb, String saleId, BigDecimal subTotal, BigDecimal discountTotal, BigDecimal taxTotal) {
        sb.append("<ShoppingCart>");
        el(sb, "ID", saleId);
        el(sb, "SubTotal", subTotal.toPlainString());
        el(sb, "DiscountTotal", discountTotal.toPlainString());
        el(sb, "TaxTotal", taxTotal.toPlainString());
        el(sb, "GrandTotal", subTotal.add(taxTotal).toPlainString());
        sb.append("</ShoppingCart>");
    }

    // ---- small helpers

    /** The programs asked for, directly or through session types. */
    static List<String> programs(Site site, Element req) {
        List<String> programs = new ArrayList<>(ints(req, "ProgramIDs"));
        for (String id : ints(req, "SessionTypeIDs")) {
            Map<String, String> st = find(list(site.sessionTypes), x -> x.get("ID").equals(id));
            programs.add(st != null ? st.get("Program") : "none");
        }
        return programs;
    }

    static boolean intersects(List<String> a, List<String> b) {
        for (String x : a) {
            if (b.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /** The end of the day a pricing option or a promotion expires (far off when it has no end). */
    static Date expiration(Map<String, String> s) {
        return dayEnd(day(num(s, "Expires", 3650), null));
    }

    static Date saleDate(Map<String, String> row) {
        return row.containsKey("Date") ? date(row.get("Date")) : day(num(row, "Day", 0), row.getOrDefault("Time", "10:00"));
    }

    static int nextId(List<Map<String, String>> rows, String key, int floor) {
        int max = floor;
        for (Map<String, String> row : rows) {
            max = Math.max(max, num(row, key, 0));
        }
        return max + 1;
    }

    static BigDecimal money(Map<String, String> m, String key) {
        String v = m.get(key);
        return v == null || v.isEmpty() ? BigDecimal.ZERO.setScale(2) : new BigDecimal(v).setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal amount(String text) {
        try {
            return text == null ? BigDecimal.ZERO : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static double rate(Map<String, String> s) {
        return s.get("TaxRate") == null ? 0 : Double.parseDouble(s.get("TaxRate"));
    }

    static Soap.Result fail(String message) {
        return Soap.Result.fail("InvalidParameters", Soap.FAILED, message);
    }
}
