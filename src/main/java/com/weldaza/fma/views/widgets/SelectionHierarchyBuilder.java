/*
 * Groups gyms into a three-level tree of SelectionItem rows: country, then state, then studio. One
 * pass files each gym into nested case-insensitive TreeMaps keyed by country and state, so those
 * two levels come out merged and sorted. A second pass sorts each state's gym list by name and
 * wraps every level in SelectionItems. Only studio rows carry a Gym tag, and only country and
 * state rows carry children.
 */
package com.weldaza.fma.views.widgets;

import com.weldaza.fma.model.Gym;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the rows of the studio picker: countries, each holding its states, each holding its
 * studios. Every level is sorted by name, ignoring case; a studio row's tag is its Gym.
 */
public class SelectionHierarchyBuilder {

    /**
     * Case-insensitive name order for studios; a null name compares as the empty string, so it
     * sorts ahead of every named gym.
     */
    private static final Comparator<Gym> BY_NAME = new Comparator<Gym>() {
        @Override
        public int compare(Gym a, Gym b) {
            return String.CASE_INSENSITIVE_ORDER.compare(nonNull(a.getName()), nonNull(b.getName()));
        }
    };

    public static List<SelectionItem> buildSelectionHierarchy(List<Gym> gyms) {
        // Keys that differ only in case share one entry, so "usa" and "USA" land in the same
        // country under whichever spelling arrived first, because a key is only put when get found
        // nothing.
        Map<String, Map<String, List<Gym>>> countries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null list gives an empty result rather than an exception.
        if (gyms != null) {
            for (Gym gym : gyms) {
                // A null country or state is filed under the empty key, which sorts first.
                Map<String, List<Gym>> states = countries.get(nonNull(gym.getCountry()));
                if (states == null) {
                    states = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    countries.put(nonNull(gym.getCountry()), states);
                }
                List<Gym> studios = states.get(nonNull(gym.getState()));
                if (studios == null) {
                    studios = new ArrayList<>();
                    states.put(nonNull(gym.getState()), studios);
                }
                studios.add(gym);
            }
        }

        List<SelectionItem> countryItems = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<Gym>>> country : countries.entrySet()) {
            List<SelectionItem> stateItems = new ArrayList<>();
            for (Map.Entry<String, List<Gym>> state : country.getValue().entrySet()) {
                List<Gym> studios = state.getValue();
                // Sorts the list held in the map in place; the caller's gyms list is not
                // reordered, since every studios list is a new ArrayList.
                Collections.sort(studios, BY_NAME);
                List<SelectionItem> studioItems = new ArrayList<>();
                for (Gym gym : studios) {
                    // A studio row shows the gym's own name, carries the Gym as its tag and has no
                    // children.
                    studioItems.add(new SelectionItem(gym.getName(), gym, null));
                }
                stateItems.add(new SelectionItem(state.getKey(), null, studioItems));
            }
            countryItems.add(new SelectionItem(country.getKey(), null, stateItems));
        }
        return countryItems;
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }
}
