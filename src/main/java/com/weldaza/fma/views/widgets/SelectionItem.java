package com.weldaza.fma.views.widgets;

import java.util.List;

/**
 * A row of a {@link SmartSpinner}: its shown name, the object it stands for (a Gym for a studio
 * row) and the rows the next spinner of the chain shows when it is picked.
 */
public class SelectionItem {

    private final String name;
    private final Object tag;
    /**
     * Held as given, so later changes to the list show in this row.
     */
    private final List<SelectionItem> subItems;

    /**
     * As built by SelectionHierarchyBuilder, country and state rows have a null tag, and studio
     * rows have null sub-items.
     */
    public SelectionItem(String name, Object tag, List<SelectionItem> subItems) {
        this.name = name;
        this.tag = tag;
        this.subItems = subItems;
    }

    public String getName() {
        return name;
    }

    public Object getTag() {
        return tag;
    }

    public List<SelectionItem> getSubItems() {
        return subItems;
    }

    /**
     * The adapter shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
