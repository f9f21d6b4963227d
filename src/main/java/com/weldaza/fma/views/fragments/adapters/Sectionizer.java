package com.weldaza.fma.views.fragments.adapters;

/**
 * Names the section an item of a {@link SectionArrayAdapter} belongs to.
 */
public interface Sectionizer<T> {
    /**
     * Equal names share one section; "" lists the item without a header.
     */
    String getSection(T item);
}
