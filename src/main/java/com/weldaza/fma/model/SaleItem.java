/*
 * Records one sale line as a serializable bean of plain getters and setters. Nothing is derived or
 * checked here: each figure is stored exactly as set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a sale the client made: what was bought and what was paid for it.
 */
public class SaleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it is null until set.
     */
    private Long saleId;
    private Date saleDateTime;
    private String description;
    private int quantity;
    private double price;
    /**
     * An amount of money, not a percent; the getAmountPaid comment subtracts it straight from the
     * price.
     */
    private double discount;
    private double tax;
    /**
     * Stored as given and never worked out from price, discount and tax, so it can disagree with
     * them.
     */
    private double amountPaid;

    public Long getSaleId() {
        return saleId;
    }

    public void setSaleId(Long saleId) {
        this.saleId = saleId;
    }

    public Date getSaleDateTime() {
        return saleDateTime;
    }

    public void setSaleDateTime(Date saleDateTime) {
        this.saleDateTime = saleDateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** The unit price. */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    /** The line's total: price less discount, plus tax. */
    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }
}
