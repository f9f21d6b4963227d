package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.util.List;

/**
 * The balance row of My Account: the account balance and the visits not paid for.
 */
public class ClientBalanceItem {

    /**
     * Boxed, so null (no balance given) stays distinct from 0.
     */
    private Double balance;
    /**
     * Null until set.
     */
    private List<Visit> unpaidClasses;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses;
    }
}
