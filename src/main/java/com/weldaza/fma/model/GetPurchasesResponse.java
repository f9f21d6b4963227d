/*
 * Wraps the client's sale items and supplies one shared comparator that sorts them by sale
 * date-time, earliest first. The list starts empty and is replaced as given by the setter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What the client bought in a date range, one item per sale line.
 */
public class GetPurchasesResponse extends BaseMindBodyResponse {

    /**
     * Compares sale date-times directly, so every item being sorted needs a non-null sale time or
     * the sort throws NullPointerException.
     */
    private static final Comparator<SaleItem> BY_DATE = new Comparator<SaleItem>() {
        @Override
        public int compare(SaleItem a, SaleItem b) {
            return a.getSaleDateTime().compareTo(b.getSaleDateTime());
        }
    };

    private List<SaleItem> saleItems = new ArrayList<>();

    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    public void setSaleItems(List<SaleItem> saleItems) {
        this.saleItems = saleItems;
    }

    public static Comparator<SaleItem> getSaleItemComparatorByDate() {
        return BY_DATE;
    }
}
