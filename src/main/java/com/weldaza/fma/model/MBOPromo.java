package com.weldaza.fma.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A promotion code the client may use: a discount, in percent or as an amount, on the services it
 * names (on every service when it names none).
 */
public class MBOPromo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String code;
    private String name;
    private Double discountPercent;
    private Double discountAmount;
    /**
     * Empty means the promotion covers every service. appliesTo needs this list to be non-null.
     */
    private List<String> serviceIds = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiscountPercent(Double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setDiscountAmount(Double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setServiceIds(List<String> serviceIds) {
        this.serviceIds = serviceIds;
    }

    public boolean appliesTo(Service service) {
        return serviceIds.isEmpty() || serviceIds.contains(service.getId());
    }

    /** The price after the discount, to the cent (half-even) and never below zero. */
    public double discountedPrice(double price) {
        // valueOf goes through the double's shortest decimal text, so 19.99 stays 19.99 rather
        // than its binary expansion.
        BigDecimal p = BigDecimal.valueOf(price);
        // A percent wins when both a percent and an amount are set. With neither set, the price
        // passes through unchanged.
        if (discountPercent != null) {
            // Dividing by 100 always terminates, so divide needs no rounding mode. For example,
            // 19.99 at 12.5 % gives 19.99 × 87.5 / 100 = 17.49125.
            p = p.multiply(BigDecimal.valueOf(100 - discountPercent)).divide(BigDecimal.valueOf(100));
        } else if (discountAmount != null) {
            p = p.subtract(BigDecimal.valueOf(discountAmount));
        }
        // The result is clamped at zero before rounding, so 17.49125 becomes 17.49 and 3.00 less
        // 5.00 becomes 0.00.
        return p.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }
}
