package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A perk of the loyalty program: a way to earn points ("EARN") or a reward to redeem them for
 * ("REDEEM").
 */
public class Perk implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    /**
     * Either "EARN" or "REDEEM"; PerkFilters compares it ignoring case.
     */
    private String type;
    /**
     * PerkFilters.filterValues leaves out perks with zero or fewer points.
     */
    private int points;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getPoints() {
        return points;
    }
}
