package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.math.BigDecimal;

/**
 * The result of a checkout. When the payments miss the cart's total by a few cents (the service
 * rounds the tax per item), the checkout fails and the result carries the cart's total.
 */
public class CheckoutShoppingCartResponse extends BaseMindBodyResponse {

    private BigDecimal grandTotal;

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    /** The total to pay instead, after a failure on a few cents; zero otherwise. */
    public BigDecimal getPennyDiff() {
        // Zero on success and on a failure that carries no grand total, so callers can compare
        // against zero in both cases.
        return !isSuccess() && grandTotal != null ? grandTotal : BigDecimal.ZERO;
    }

    @Override
    public int getHumanizedMessageResource() {
        String message = getMessage();
        // Matches "declined" in any letter case, anywhere in the message.
        if (message != null && message.toLowerCase().contains("declined")) {
            return R.string.checkout_card_declined;
        }
        return super.getHumanizedMessageResource();
    }
}
