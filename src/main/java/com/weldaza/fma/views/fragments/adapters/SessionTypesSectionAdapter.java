/*
 * Shows session types in an expandable list grouped by upper-cased program name, each child row
 * giving the name and an HTML description. The header holder adds a caret icon to the section
 * header holder, and setViewExpandedIcon points it down or sideways as a group opens and closes.
 * Child rows use appointment_row and show descriptionLines lines of description.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v4.text.TextUtilsCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.SessionType;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;
import java.util.Locale;

public class SessionTypesSectionAdapter extends SectionExpandableArrayAdapter<SessionType> {
    /**
     * Number of description lines each row shows; 0 hides the description.
     */
    private int descriptionLines;

    public SessionTypesSectionAdapter(Context context, List<SessionType> objects, int descriptionLines) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects,
                new Sectionizer<SessionType>() {
                    @Override
                    public String getSection(SessionType item) {
                        return (item.getProgramName() != null ? item.getProgramName().toUpperCase() : "");
                    }
                });

        this.descriptionLines = descriptionLines;
    }

    @Override
    protected void createSectionHeaderViewHolder(View convertView) {
        // setViewExpandedIcon later casts this tag back to SessionTypeHeaderHolder, so header
        // views must be set up here.
        SessionTypeHeaderHolder holder = new SessionTypeHeaderHolder();
        holder.sectionTitle = (TextView) convertView.findViewById(android.R.id.text1);
        holder.sectionEmpty = (TextView) convertView.findViewById(android.R.id.text2);
        holder.rightIcon = (IconTextView) convertView.findViewById(R.id.rightIcon);

        convertView.setTag(holder);
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.appointment_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        SessionTypeHolder holder = new SessionTypeHolder();
        holder.row = convertView.findViewById(R.id.row);
        holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
        holder.description = (TextView) convertView.findViewById(R.id.appointment_description);

        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        SessionType item = getItem(position);

        // 10dp converted to pixels for the current display, such as 20px at density 2.0; it is
        // worked out on each bind and applied to all four sides.
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getContext().getResources().getDisplayMetrics());

        SessionTypeHolder holder = (SessionTypeHolder) convertView.getTag();
        holder.row.setPadding(padding10, padding10, padding10, padding10);
        holder.text1.setText(Html.fromHtml(item.getName()));
        holder.description.setText(Html.fromHtml(item.getDescription()));

        // A nonzero count makes setLines fix the description's height at exactly that many lines,
        // whatever the length of the text.
        if (descriptionLines == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setLines(descriptionLines);
        }
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    @Override
    protected void setViewExpandedIcon(View v, boolean isExpanded) {
        SessionTypeHeaderHolder holder = (SessionTypeHeaderHolder) v.getTag();

        holder.rightIcon.setVisibility(View.VISIBLE);
        // An expanded group's caret points down; a collapsed one points toward the end of the line,
        // so left in right-to-left locales.
        boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        FontAwesomeIcons icons = isExpanded ? FontAwesomeIcons.fa_caret_down
                : isRTL ? FontAwesomeIcons.fa_caret_left : FontAwesomeIcons.fa_caret_right;
        holder.rightIcon.setText("{" + icons.key() + "}");
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so clicks on child rows are delivered to the list's
        // listener.
        return true;
    }

    /**
     * Adds the caret icon to the base header holder's title and empty-text views.
     */
    private class SessionTypeHeaderHolder extends SectionArrayAdapter<SessionType>.SectionHeaderViewHolder {
        IconTextView rightIcon;
    }

    private class SessionTypeHolder {
        View row;
        TextView text1;
        TextView description;
    }
}
