/*
 * Gives a comparator per constant that sorts perks by points, rising for POINT_ASC and falling for
 * POINT_DESC.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

/**
 * Orders of loyalty perks by points.
 */
public enum PerkSortOrder {
    POINT_ASC,
    POINT_DESC;

    public Comparator<Perk> getComparator() {
        return new Comparator<Perk>() {
            @Override
            public int compare(Perk lhs, Perk rhs) {
                int byPoints = Integer.compare(lhs.getPoints(), rhs.getPoints());
                // Integer.compare gives -1, 0 or 1, so negating it cannot overflow. For 100
                // against 50 points, POINT_ASC returns 1 and POINT_DESC returns -1.
                return PerkSortOrder.this == POINT_ASC ? byPoints : -byPoints;
            }
        };
    }
}
