/*
 * Shows a NumberPicker over a list of strings inside an AlertDialog. The items, the selected value
 * and the title are kept in the arguments. The wheel starts on the stored value, and OK stores the
 * new one before calling the listener with the value and its index.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one string of a list on a wheel; OK tells the listener the value and its position. The
 * listener is not saved: after a recreation the screen sets it again with
 * {@link #setValueChangeListener}.
 */
public class StringPickerDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "StringPickerDialogFragment.ARG_TITLE";
    private static final String ARG_ITEMS = "StringPickerDialogFragment.ARG_ITEMS";
    private static final String ARG_SELECTED = "StringPickerDialogFragment.ARG_SELECTED";

    public interface OnSimpleValueWheelChangedListener {
        void onSingleValueChanged(NumberPicker wheel, String selectedValue, int position);
    }

    private OnSimpleValueWheelChangedListener listener;

    public static StringPickerDialogFragment newInstance(@StringRes int title, List<String> items, String selectedItem,
                                                         OnSimpleValueWheelChangedListener listener) {
        StringPickerDialogFragment fragment = new StringPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        // Copied into an ArrayList, the type putStringArrayList takes.
        args.putStringArrayList(ARG_ITEMS, new ArrayList<>(items));
        args.putString(ARG_SELECTED, selectedItem);
        fragment.setArguments(args);
        // Instance field only, so it is not kept across recreation.
        fragment.listener = listener;
        return fragment;
    }

    public void setValueChangeListener(OnSimpleValueWheelChangedListener listener) {
        this.listener = listener;
    }

    /** The value the wheel starts on the next time the dialog shows. */
    public void setSelectedItem(String selectedItem) {
        // Needs arguments, which only instances made by newInstance have.
        getArguments().putString(ARG_SELECTED, selectedItem);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> items = getArguments().getStringArrayList(ARG_ITEMS);
        final NumberPicker picker = new NumberPicker(getActivity());
        // Stops the wheel's inner text field from taking focus, so values are picked by scrolling,
        // not typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The wheel stops at both ends instead of looping from the last item back to the first.
        picker.setWrapSelectorWheel(false);
        // With no items, no range or values are set, and OK tells nobody.
        if (!items.isEmpty()) {
            picker.setMinValue(0);
            // The range is set first so it spans exactly items.size() values, the count the
            // displayed array must match.
            picker.setMaxValue(items.size() - 1);
            picker.setDisplayedValues(items.toArray(new String[items.size()]));
            int selected = items.indexOf(getArguments().getString(ARG_SELECTED));
            // A stored value not in the list gives -1 from indexOf, so the wheel starts on the
            // first item: items [a, b, c] with "d" start on a.
            picker.setValue(Math.max(selected, 0));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wheel value is the index into items, since the range starts at 0.
                        int position = picker.getValue();
                        // An empty list stores null.
                        getArguments().putString(ARG_SELECTED, items.isEmpty() ? null : items.get(position));
                        if (listener != null && !items.isEmpty()) {
                            listener.onSingleValueChanged(picker, items.get(position), position);
                        }
                    }
                })
                .create();
    }
}
