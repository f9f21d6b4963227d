/*
 * Shows a CalendarView in a title-less dialog. The constructor sets the starting day, and the
 * view's selection callback closes the dialog, then passes the year, zero-based month and day to
 * the optional listener.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog with a month calendar: tapping a day reports it (month zero-based) and closes the dialog.
 */
public class CalendarDatePickerDialog extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
    }

    private final CalendarView calendarView;

    public CalendarDatePickerDialog(Context context, final OnDateSetListener listener, int year, int month, int day) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        calendarView = new CalendarView(context);
        setContentView(calendarView);
        updateDate(year, month, day);
        calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(CalendarView view, int y, int m, int d) {
                // Closes first, then reports the date; with a null listener a tap only closes the
                // dialog.
                dismiss();
                if (listener != null) {
                    listener.onDateSet(view, y, m, d);
                }
            }
        });
    }

    /**
     * Moves the selection and the shown month together, so the dialog can be reused for another
     * date.
     */
    public void updateDate(int year, int month, int day) {
        calendarView.setDate(year, month, day);
    }
}
