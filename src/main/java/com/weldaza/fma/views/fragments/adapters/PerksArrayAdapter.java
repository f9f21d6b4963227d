package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows of loyalty perks: title and points, "+" before the points of a way to earn them. A row shows
 * as activated while checked in a choice list.
 */
public class PerksArrayAdapter extends ArrayAdapter<Perk> {

    public PerksArrayAdapter(Context context, List<Perk> perks) {
        // The list is copied, so adding perks never changes the caller's list. A null list gives
        // an empty adapter.
        super(context, R.layout.perk_row, R.id.perk_title, perks != null ? new ArrayList<>(perks) : new ArrayList<Perk>());
    }

    public void addAllItems(Collection<Perk> perks) {
        addAll(perks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates perk_row and fills perk_title, which the next line overwrites
        // with the title.
        View row = super.getView(position, convertView, parent);
        Perk perk = getItem(position);
        ((TextView) row.findViewById(R.id.perk_title)).setText(perk.getTitle());
        // Perks of type "EARN" use the string with "+" before the points.
        int pointsText = PerkFilters.filterByType(perk, "EARN") ? R.string.pkv_perk_earn_pts : R.string.pkv_perks_pts;
        ((TextView) row.findViewById(R.id.perk_points)).setText(getContext().getString(pointsText, String.valueOf(perk.getPoints())));
        return row;
    }
}
