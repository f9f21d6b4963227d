/*
 * Draws one month as rows of seven day cells under a header of two caret buttons and the month
 * title. Every change rebuilds all rows in showMonth. Two Calendars hold the state: shownMonth
 * decides which month is drawn and is moved by the carets, while selected marks the highlighted
 * day and changes only through setDate. Tapping a day calls setDate, which redraws, and then
 * notifies the listener.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Calendar;

/**
 * A month of days to pick from: carets move to the previous or next month, a tap on a day reports
 * it (month zero-based) to the listener; the selected day is bold.
 */
public class CalendarView extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(CalendarView view, int year, int month, int dayOfMonth);
    }

    /**
     * Both start at the current time, so before setDate the view shows this month with today
     * highlighted.
     */
    private final Calendar shownMonth = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    private final TextView title;
    private final LinearLayout weeks;
    private OnDateSelectedListener listener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.field_padding);
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(caret(FontAwesomeIcons.fa_caret_left, -1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(caret(FontAwesomeIcons.fa_caret_right, 1));
        addView(header);

        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks);
        showMonth();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the day and shows its month. */
    public void setDate(int year, int month, int dayOfMonth) {
        // clear() drops the time of day, so selected holds midnight of that day and shownMonth
        // copies that instant; under the default lenient Calendar an out-of-range month such as 12
        // rolls into January of the next year.
        selected.clear();
        selected.set(year, month, dayOfMonth);
        shownMonth.setTime(selected.getTime());
        showMonth();
    }

    /**
     * Each caret shifts shownMonth by its signed count: the left one by -1, the right one by +1.
     */
    private IconTextView caret(FontAwesomeIcons icon, final int months) {
        IconTextView caret = new IconTextView(getContext());
        caret.setText("{" + icon.key() + "}");
        caret.setTextSize(24);
        caret.setPadding(24, 0, 24, 0);
        caret.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // add carries across years, so -1 from January gives December of the year before.
                shownMonth.add(Calendar.MONTH, months);
                showMonth();
            }
        });
        return caret;
    }

    private void showMonth() {
        // %tB %<tY prints the full month name and the year from the same argument, in the default
        // locale.
        title.setText(String.format("%tB %<tY", shownMonth));
        weeks.removeAllViews();
        // Walks a copy so that stepping day by day never moves shownMonth.
        Calendar day = (Calendar) shownMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Steps back to the first day of the week that holds the 1st. Example: with Sunday (1) as
        // first day and the 1st on a Wednesday (4), (4 - 1 + 7) % 7 = 3 days back; the + 7 keeps
        // the result non-negative when the first weekday number exceeds the 1st's.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        LinearLayout names = new LinearLayout(getContext());
        // These seven dates serve only for their short weekday names.
        for (int i = 0; i < 7; i++) {
            names.addView(cell(String.format("%ta", day.getTime()), false), cellParams());
            day.add(Calendar.DATE, 1);
        }
        // Rewinds to the week's first day so the first row of days lines up under the names.
        day.add(Calendar.DATE, -7);
        weeks.addView(names);
        // Adds weeks while the cursor is in the shown month, or still before it for the leading
        // days of the first week; a week that ends past the last day stops the loop, giving four
        // to six rows.
        while (day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH) || day.before(shownMonth)) {
            LinearLayout week = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                // Days outside the month get an empty, unclickable cell that still fills its
                // column.
                boolean inMonth = day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
                TextView cell = cell(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "", inMonth);
                if (inMonth) {
                    final int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DAY_OF_MONTH);
                    // Compares only year, month and day, because selected and the cursor can hold
                    // different times of day.
                    boolean isSelected = y == selected.get(Calendar.YEAR) && m == selected.get(Calendar.MONTH)
                            && d == selected.get(Calendar.DAY_OF_MONTH);
                    cell.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    cell.setTextColor(ContextCompat.getColor(getContext(), isSelected ? R.color.primaryAction : R.color.menuPrimaryText));
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // setDate rebuilds the whole grid, so this cell is already replaced
                            // when the listener runs.
                            setDate(y, m, d);
                            if (listener != null) {
                                listener.onDateSelected(CalendarView.this, y, m, d);
                            }
                        }
                    });
                }
                week.addView(cell, cellParams());
                day.add(Calendar.DATE, 1);
            }
            weeks.addView(week);
        }
    }

    /**
     * Every cell gets the same minimum height, so rows of numbers and rows of names match.
     */
    private TextView cell(String text, boolean clickable) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setMinHeight(getResources().getDimensionPixelSize(R.dimen.calendar_cell_height));
        cell.setClickable(clickable);
        return cell;
    }

    /**
     * Zero width with weight 1 splits each row into seven equal columns.
     */
    private static LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }
}
