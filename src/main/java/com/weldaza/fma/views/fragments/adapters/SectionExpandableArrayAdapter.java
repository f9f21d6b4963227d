/*
 * Exposes the same sections to an ExpandableListView. A group is an entry of sections, and a child
 * is found by adding its index to the section's firstRow, so children reuse the flat list's row
 * mapping, getItem and getItemView. Group views come from the header view, and the subclass then
 * marks whether the group is expanded.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import java.util.List;

/**
 * A {@link SectionArrayAdapter} shown in an ExpandableListView: the sections are the groups and
 * their items the children. Child views are bound with the item's list position.
 */
public abstract class SectionExpandableArrayAdapter<T> extends SectionArrayAdapter<T> implements ExpandableListAdapter {

    public SectionExpandableArrayAdapter(Context context, int headerLayout, int headerTextId, List<T> objects,
                                         Sectionizer<T> sectionizer) {
        super(context, headerLayout, headerTextId, objects, sectionizer);
    }

    /** The list position of a child. */
    public int getItemPosition(int groupPosition, int childPosition) {
        // Example with rows [-1, 0, 2, 1, -3]: group 0 has firstRow 1, so child 1 is position 2,
        // which maps to item index 2.
        return sections.get(groupPosition).firstRow + childPosition;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition).name;
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        return getItem(getItemPosition(groupPosition, childPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; getCombinedChildId adds the group to make them unique.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The unnamed section is a group here too and gets a header view, though the flat list
        // shows none for it.
        View v = getHeaderView(sections.get(groupPosition), convertView, parent);
        setViewExpandedIcon(v, isExpanded);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getItemView(getItemPosition(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public void onGroupExpanded(int groupPosition) { }

    @Override
    public void onGroupCollapsed(int groupPosition) { }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Puts the group id in bits 32 to 62, the child id in the low 32 bits and sets the top
        // bit, so a child's combined id never equals a group's. Example: group 2, child 5 gives
        // 0x8000000200000005.
        return 0x8000000000000000L | ((groupId & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFFL);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Top bit clear, so group 2 gives 0x0000000200000000.
        return (groupId & 0x7FFFFFFF) << 32;
    }

    protected abstract void setViewExpandedIcon(View v, boolean isExpanded);
}
