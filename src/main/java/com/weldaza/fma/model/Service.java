package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A service the studio sells online (a class pack, a membership, ...), with its price and tax, and
 * the promotion applied to it in the cart.
 */
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private double price;
    private double onlinePrice;
    /**
     * Boxed, so it is null when the service gives no rate.
     */
    private Double taxRate;
    private double taxIncluded;
    private Integer programId;
    private int count;
    private String typeGroup;
    private MBOPromo appliedPromo;
    /**
     * Stays 0.0 until applyPromo first runs, even when it runs with null.
     */
    private double priceWithPromo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /** The price when bought in the app. */
    public double getOnlinePrice() {
        return onlinePrice;
    }

    /**
     * Setting this does not update priceWithPromo; call applyPromo again afterwards.
     */
    public void setOnlinePrice(double onlinePrice) {
        this.onlinePrice = onlinePrice;
    }

    /** The tax added to the price, as a fraction (0.08 for 8 %). */
    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    /** The tax already in the price, an amount. */
    public double getTaxIncluded() {
        return taxIncluded;
    }

    public void setTaxIncluded(double taxIncluded) {
        this.taxIncluded = taxIncluded;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    /** The number of sessions it gives. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The group it is listed under (memberships, class packs, ...). */
    public String getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(String typeGroup) {
        this.typeGroup = typeGroup;
    }

    public MBOPromo getAppliedPromo() {
        return appliedPromo;
    }

    /** The online price less the applied promotion's discount. */
    public double getPriceWithPromo() {
        return priceWithPromo;
    }

    /**
     * Applies a promotion when it covers this service, else drops the one applied; null drops it.
     *
     * @return true when the promotion was applied
     */
    public boolean applyPromo(MBOPromo promo) {
        // Checked for null first, because appliesTo is called on the promotion.
        if (promo != null && promo.appliesTo(this)) {
            appliedPromo = promo;
            // Discounts the online price, not price. For example, 50.00 at 10 % gives 45.00.
            priceWithPromo = promo.discountedPrice(onlinePrice);
            return true;
        }
        // A promotion that does not cover this service also removes any promotion applied before.
        appliedPromo = null;
        priceWithPromo = onlinePrice;
        return false;
    }
}
