/*
 * Wraps a Spinner whose adapter list always begins with a synthetic hint row valued "", followed
 * by the supplied items. Selection events write the chosen item's value to the field info.
 * setWidgetValue also writes it directly, because reselecting the current position does not raise
 * a selection event.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice from a list. The first row shows the hint and stands for no choice (an empty value);
 * the value of a chosen row is its item's value.
 */
public class CreateAccountFieldSpinner extends CreateAccountFieldView<Spinner> {

    /**
     * Kept so that setItems, which may run after setWidgetHint, can name the hint row.
     */
    private String hint;
    /**
     * Null until setItems runs; after that, index 0 is always the hint row.
     */
    private List<FieldSpinnerItem> items;

    public CreateAccountFieldSpinner(Context context) {
        super(context);
    }

    @Override
    protected Spinner createWidget() {
        return new AppCompatSpinner(getContext());
    }

    @Override
    protected void doSetupWidget() {
        getWidget().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FieldSpinnerItem item = (FieldSpinnerItem) parent.getItemAtPosition(position);
                // Both a null item and an item with a null value are reported as an empty value.
                onWidgetValueChanged(item != null && item.getValue() != null ? item.getValue() : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onWidgetValueChanged("");
            }
        });
    }

    /**
     * Items whose name and value are the same text.
     */
    public void setStringItems(List<String> strings) {
        List<FieldSpinnerItem> stringItems = new ArrayList<>();
        if (strings != null) {
            for (String string : strings) {
                FieldSpinnerItem item = new FieldSpinnerItem();
                item.setName(string);
                item.setValue(string);
                stringItems.add(item);
            }
        }
        setItems(stringItems);
    }

    /**
     * Each call builds a new list and adapter. The new hint row takes the current hint, or "" if
     * none is set yet.
     */
    public void setItems(List<FieldSpinnerItem> newItems) {
        items = new ArrayList<>();
        FieldSpinnerItem hintItem = new FieldSpinnerItem();
        hintItem.setName(hint != null ? hint : "");
        hintItem.setValue("");
        items.add(hintItem);
        if (newItems != null) {
            items.addAll(newItems);
        }

        // ArrayAdapter labels each row with toString, which is why FieldSpinnerItem returns its
        // name there.
        ArrayAdapter<FieldSpinnerItem> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getWidget().setAdapter(adapter);
    }

    @Override
    protected void setWidgetHint(String hint) {
        this.hint = hint;
        getWidget().setPrompt(hint);
        if (items != null && !items.isEmpty()) {
            // This renames the existing hint row without telling the adapter. The new text appears
            // once the row is drawn again.
            items.get(0).setName(hint);
        }
    }

    /**
     * Selects the item with this value, or the hint row when there is none. Before the items are
     * set there is nothing to select.
     */
    @Override
    public void setWidgetValue(String value) {
        if (items == null) {
            return;
        }
        int position = 0;
        // The search starts at 1 so the hint row's "" is never a match. With the items hint and
        // {"Texas", "TX"}, "TX" selects position 1, while "CA" or null falls back to 0 and records
        // "".
        for (int i = 1; i < items.size(); i++) {
            if (value != null && value.equals(items.get(i).getValue())) {
                position = i;
                break;
            }
        }
        getWidget().setSelection(position);
        // The value is written here as well as in the listener, because selecting the position
        // already shown raises no selection event.
        onWidgetValueChanged(items.get(position).getValue());
    }

    public static class FieldSpinnerItem {

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
