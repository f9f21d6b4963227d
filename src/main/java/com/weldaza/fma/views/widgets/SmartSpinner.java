/*
 * A spinner that shows an optional hint row, can hide itself when it has a single choice, and can
 * drive a chained next spinner whose choices are the sub-items of the item picked here.
 * setSelectionItems builds the row list and adapter and records which case applies. The internal
 * listener installed by each constructor routes selections to onItemSelected, which either treats
 * the hint row as no selection or fills the next spinner and notifies the listener set from
 * outside. Clearing a selection resets each spinner further down the chain to its placeholder.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.util.ColorHelper;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SmartSpinner extends Spinner {

    private String hint;
    private List<SelectionItem> selectionItems;
    /**
     * The external listener. The internal listener stays installed in the parent because the
     * override below only stores this one.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private SmartSpinner nextSmartSpinner;
    private boolean visibleOnlyWithMultipleItems = false;
    /**
     * True when the list has exactly one item. Together with visibleOnlyWithMultipleItems, it
     * makes onItemSelected hide the spinner.
     */
    private boolean shouldHideItem = false;
    private boolean hasMultipleItems = false;
    /**
     * True when only the placeholder row is shown, so any selection counts as none.
     */
    private boolean emptyItems = true;



    public SmartSpinner(Context context) {
        super(context);
        // The parent's listener slot holds this internal listener permanently, because
        // setOnItemSelectedListener is overridden to store callers' listeners separately.
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner getNextSmartSpinner() {
        return nextSmartSpinner;
    }

    public void setNextSmartSpinner(SmartSpinner nextSmartSpinner) {
        this.nextSmartSpinner = nextSmartSpinner;
    }

    public List<SelectionItem> getSelectionItems() {
        return selectionItems;
    }

    public void setSelectionItems(List<SelectionItem> selectionItems) {
        hasMultipleItems = selectionItems != null && selectionItems.size() > 1;
        shouldHideItem = false;

        List<SelectionItem> items;
        // For example, hint "Select" with items [A, B] gives rows [Select, A, B]. A single item
        // [A] is used as it is and flagged for hiding. Otherwise, including null, empty, or
        // several items with no hint, only a placeholder row carrying the hint is shown.
        if (hint != null && hasMultipleItems) {
            items = new ArrayList<>();
            items.add(new SelectionItem(hint, null, null));
            items.addAll(selectionItems);
            emptyItems = false;
        } else if (selectionItems != null && selectionItems.size() == 1) {
            items = selectionItems;
            shouldHideItem = true;
            emptyItems = false;
        } else {
            items = new ArrayList<>();
            items.add(new SelectionItem(hint, null, null));
            emptyItems = true;
        }

        this.selectionItems = items;
        setEnabled(true);
        configureAdapter(items);
    }

    public String getHint() {
        return hint;
    }

    public String getItemName(int position) {
        // Positions count the hint row, so position 0 is the hint when one was prepended.
        return selectionItems.get(position).getName();
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHint(int resId) {
        setHint(getContext().getString(resId));
    }

    public boolean hasHint() {
        // A size above 2 holds only for a list with a prepended hint row, since a hint plus at
        // least two items gives three or more rows. The other cases produce exactly one row.
        return hint != null && selectionItems != null && selectionItems.size() > 2;
    }

    public boolean hasMultipleItems() {
        return hasMultipleItems;
    }

    public boolean isVisibleOnlyWithMultipleItems() {
        return visibleOnlyWithMultipleItems;
    }

    public void setVisibleOnlyWithMultipleItems(boolean visibleOnlyWithMultipleItems) {
        this.visibleOnlyWithMultipleItems = visibleOnlyWithMultipleItems;
    }

    private void configureAdapter(List<SelectionItem> selectionItems) {
        ArrayAdapter<SelectionItem> adapter = null;

        // setSelectionItems always passes at least one row. A null or empty list would leave the
        // spinner with no adapter.
        if (selectionItems != null && selectionItems.size() > 0) {
            adapter = new ArrayAdapter<>(getContext(),
                    R.layout.init_location_selected_row, selectionItems);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
        }

        setAdapter(adapter);
    }

    private AdapterView.OnItemSelectedListener createOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SmartSpinner.this.onItemSelected(parent, view, pos, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                SmartSpinner.this.onNothingSelected(parent);
            }
        };
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Selections made in code also cascade. The position is passed as it is, so selecting the
        // hint row gives the next spinner that row's sub-items.
        updateNextSmartSpinner(position);
    }

    protected void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Timber.d("onItemSelected pos=%1$d : %2$s", pos, hint);

        // Hide the spinner if there is only 1 selection item
        setVisibility(visibleOnlyWithMultipleItems && shouldHideItem ? GONE : VISIBLE);

        TextView text = (TextView) view;
        if (text != null)
            text.setHintTextColor(ColorHelper.adjustAlpha(text.getTextColors().getDefaultColor(), 0.7f));

        // Picking the hint row, or any row when only the placeholder exists, removes the check
        // icon and counts as no selection, which also clears the chain below.
        if ((hasHint() && pos == 0) || emptyItems) {
            if (text != null)
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            onNothingSelected(parent);
        } else {
            // The check icon marks a real choice and is drawn at the end of the row.
            if (text != null && (!hasMultipleItems || (hint != null && selectionItems.size() > 1))) {
                Drawable dCheck = new IconDrawable(getContext(), FontAwesomeIcons.fa_check_circle_o)
                        .colorRes(R.color.menuPrimaryText)
                        .sizeDp(25);
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, dCheck, null);
            }

            updateNextSmartSpinner(pos);

            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(parent, view, pos, id);
            }
        }
    }

    private void updateNextSmartSpinner(int pos) {
        Timber.d("checking for nextSmartSpinner: %s", hint);

        if (nextSmartSpinner != null) {
            // The item is read from the adapter, whose rows match selectionItems. A null item or
            // null sub-items leave the next spinner with only its placeholder.
            SelectionItem item = (SelectionItem)getAdapter().getItem(pos);
            List<SelectionItem> newSelectionItems = item != null ? item.getSubItems() : null;

            // The next spinner is made visible before it is refilled. Its own onItemSelected may
            // hide it again when it ends up with one item and visibleOnlyWithMultipleItems is set.
            nextSmartSpinner.setVisibility(View.VISIBLE);
            nextSmartSpinner.setSelectionItems(newSelectionItems);

            Timber.d("nextSmartSpinner updated");
        }
    }

    protected void onNothingSelected(AdapterView<?> parent) {
        Timber.d("onNothingSelected: %s", hint);

        if (nextSmartSpinner != null) {
            // The recursion clears each spinner down the chain, and each one notifies its own
            // external listener.
            nextSmartSpinner.setSelectionItems(null);
            nextSmartSpinner.onNothingSelected(parent);
        }

        if (onItemSelectedListener != null) {
            onItemSelectedListener.onNothingSelected(parent);
        }
    }
}
