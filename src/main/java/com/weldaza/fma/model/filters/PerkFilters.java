package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

import java.util.Locale;

/**
 * Tests on loyalty perks.
 */
public class PerkFilters {

    private PerkFilters() {
    }

    /**
     * @return true for a perk to leave out: one worth no points
     */
    public static boolean filterValues(Perk perk) {
        // True means leave the perk out, so negative points are left out too.
        return perk.getPoints() <= 0;
    }

    /**
     * @return whether the perk is of the type ("EARN" or "REDEEM"), ignoring case
     */
    public static boolean filterByType(Perk perk, String type) {
        // Called on type, so a perk without a type gives false, but a null type throws.
        return type.equalsIgnoreCase(perk.getType());
    }

    /**
     * @return whether the perk is the one earned by referring a friend
     */
    public static boolean filterByTitleReferAFriend(Perk perk) {
        // Locale.US keeps lowercasing the same in every locale, including Turkish, where "I" would
        // not become "i".
        String title = perk.getTitle() != null ? perk.getTitle().toLowerCase(Locale.US) : "";
        // Both words may appear anywhere and in any order, so "Refer a Friend" and "Friend
        // referral" both match.
        return filterByType(perk, "EARN") && title.contains("refer") && title.contains("friend");
    }
}
