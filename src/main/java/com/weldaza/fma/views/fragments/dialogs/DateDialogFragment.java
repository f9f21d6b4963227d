/*
 * Shows a DatePickerDialog whose title and start date live in the fragment's arguments, so the
 * system can recreate it. The outer listener is only a field, read each time a date is set.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker kept in a fragment so it survives rotation. The listener is not saved: after a
 * recreation the screen must set it again with {@link #setDateChangeListener}.
 */
public class DateDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "DateDialogFragment.ARG_TITLE";
    private static final String ARG_DATE = "DateDialogFragment.ARG_DATE";

    private DatePickerDialog.OnDateSetListener dateChangeListener;

    public static DateDialogFragment newInstance(int titleRes, Calendar date) {
        DateDialogFragment fragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        // Only the time in milliseconds is stored; no date means now.
        args.putLong(ARG_DATE, (date != null ? date : Calendar.getInstance()).getTimeInMillis());
        fragment.setArguments(args);
        return fragment;
    }

    public void setDateChangeListener(DatePickerDialog.OnDateSetListener listener) {
        this.dateChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(getArguments().getLong(ARG_DATE));

        // The inner listener reads the field at the moment a date is set, so a listener set again
        // after recreation is still reached. With none set, the pick is dropped.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (dateChangeListener != null) {
                    dateChangeListener.onDateSet(view, year, month, dayOfMonth);
                }
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        int titleRes = getArguments().getInt(ARG_TITLE);
        // 0 means no title.
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        return dialog;
    }
}
