/*
 * Turns a flat ArrayAdapter list into a sectioned one by keeping a second index, rows, that maps
 * each shown position to either a header or an index into the underlying list. buildSections
 * rebuilds rows and sections from the sectionizer at construction and on every notify call.
 * ArrayAdapter's add and clear call notifyDataSetChanged by default, so changes made through them
 * are sectioned before the list redraws. getView, getItem, getCount and isEnabled all read
 * positions through rows. Subclasses supply the item layout, holder and binding, and the text
 * shown for empty sections.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of items grouped under section headers. Items keep their order inside a section and the
 * sections come in the order their first item appears. Items whose section is "" are listed with
 * no header. List positions count the header rows; getItem gives null for a header.
 */
public abstract class SectionArrayAdapter<T> extends ArrayAdapter<T> {
    /** Above the small numbers subclasses use for their own row kinds. */
    protected static final int VIEW_TYPE_HEADER = 3;
    protected static final int VIEW_TYPE_ITEM = 0;

    private final int headerLayout;
    private final int headerTextId;
    private final Sectionizer<T> sectionizer;
    /**
     * Names from addSections are kept across rebuilds and added only when no item already uses
     * that name, so a repeated name never gives two headers.
     */
    private final List<String> extraSections = new ArrayList<>();
    /**
     * Rebuilt in place by buildSections. A section's index here is what its header row encodes,
     * and the expandable subclass uses it as the group position.
     */
    protected final List<Section> sections = new ArrayList<>();
    /** One entry per list row: the section of a header (as -1 - index), or the item's index. */
    private final List<Integer> rows = new ArrayList<>();

    /**
     * A section's items are indexes into the underlying list, not list positions.
     */
    protected class Section {
        final String name;
        final List<Integer> items = new ArrayList<>();
        /** List position of the first item (the row after the header, if any). */
        int firstRow;

        Section(String name) {
            this.name = name;
        }
    }

    /**
     * Held in a header view's tag. sectionEmpty stays null when the header layout has no
     * android.R.id.text2 view.
     */
    public class SectionHeaderViewHolder {
        public TextView sectionTitle;
        public TextView sectionEmpty;
    }

    public SectionArrayAdapter(Context context, @LayoutRes int headerLayout, @IdRes int headerTextId, List<T> objects,
                               Sectionizer<T> sectionizer) {
        super(context, 0, objects);
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        this.sectionizer = sectionizer;
        // Without this, getCount would be 0 until the first notify call.
        buildSections();
    }

    /** Adds sections with no items (they show getEmptySectionText), after the others. */
    public void addSections(String[] sectionNames) {
        for (String name : sectionNames) {
            extraSections.add(name);
        }
        // Goes through the override below, so the new sections are in place before the list
        // redraws.
        notifyDataSetChanged();
    }

    private void buildSections() {
        Map<String, Section> byName = new LinkedHashMap<>();
        // super.getCount and super.getItem read the underlying list, while this class's own
        // getCount and getItem work in list positions that include the headers.
        for (int i = 0; i < super.getCount(); i++) {
            String name = sectionizer.getSection(super.getItem(i));
            Section section = byName.get(name);
            if (section == null) {
                section = new Section(name);
                byName.put(name, section);
            }
            section.items.add(i);
        }
        // Extra names are placed after all item sections, in the order they were added.
        for (String name : extraSections) {
            if (!byName.containsKey(name)) {
                byName.put(name, new Section(name));
            }
        }
        sections.clear();
        sections.addAll(byName.values());
        rows.clear();
        for (int s = 0; s < sections.size(); s++) {
            Section section = sections.get(s);
            // The unnamed section gets no header row, so its items follow straight after the
            // previous section's items.
            if (!"".equals(section.name)) {
                // Headers are stored as -1 - s so they are negative while item indexes stay at 0
                // or above. Example: items a(X), b(""), c(X) with extra section Y give sections X,
                // "", Y and rows [-1, 0, 2, 1, -3], with firstRow values 1, 3 and 5.
                rows.add(-1 - s);
            }
            // Set after any header row is added, so it points at the first item. For an empty
            // section it equals the next row's position.
            section.firstRow = rows.size();
            rows.addAll(section.items);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before the observers are told, so they read the new count.
        buildSections();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        buildSections();
        super.notifyDataSetInvalidated();
    }

    protected boolean isHeader(int position) {
        return rows.get(position) < 0;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public T getItem(int position) {
        // Header rows give null. Other rows give the item at their index in the underlying list.
        int row = rows.get(position);
        return row < 0 ? null : super.getItem(row);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are rebuilt.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest type value returned, here VIEW_TYPE_HEADER, so types 0 to 3 are
        // valid.
        return VIEW_TYPE_HEADER + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return !isHeader(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (isHeader(position)) {
            // Decodes -1 - s back to the section index: row -3 gives section 2.
            return getHeaderView(sections.get(-1 - rows.get(position)), convertView, parent);
        }
        return getItemView(position, convertView, parent);
    }

    protected View getHeaderView(Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(headerLayout, parent, false);
            // The holder is made only for a new view. A recycled view must already carry one in
            // its tag, which holds as long as header views are reused only for header rows.
            createSectionHeaderViewHolder(convertView);
        }
        SectionHeaderViewHolder holder = (SectionHeaderViewHolder) convertView.getTag();
        holder.sectionTitle.setText(section.name);
        if (holder.sectionEmpty != null) {
            // The empty text shows only for sections without items, such as those from
            // addSections. In other headers it is cleared and hidden, so a recycled view does not
            // keep stale text.
            CharSequence emptyText = section.items.isEmpty() ? getEmptySectionText() : null;
            holder.sectionEmpty.setText(emptyText);
            holder.sectionEmpty.setVisibility(emptyText != null ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(getItemResource(position), parent, false);
            // The holder is made once per inflated view; bindItemView then runs for both new and
            // recycled views.
            createItemViewHolder(position, convertView);
        }
        bindItemView(position, convertView, parent, getItemViewType(position));
        return convertView;
    }

    protected void createSectionHeaderViewHolder(View convertView) {
        SectionHeaderViewHolder holder = new SectionHeaderViewHolder();
        holder.sectionTitle = (TextView) convertView.findViewById(headerTextId);
        holder.sectionEmpty = (TextView) convertView.findViewById(android.R.id.text2);
        convertView.setTag(holder);
    }

    /**
     * Layout inflated for an item row at this list position.
     */
    protected abstract int getItemResource(int position);

    protected abstract void createItemViewHolder(int position, View convertView);

    protected abstract void bindItemView(int position, View convertView, ViewGroup parent, int viewType);

    /** Shown under the header of a section with no items; null shows nothing. */
    protected abstract CharSequence getEmptySectionText();
}
