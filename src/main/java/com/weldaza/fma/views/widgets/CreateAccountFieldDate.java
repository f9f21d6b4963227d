/*
 * Keeps a date as "yyyy-MM-dd" text while showing it in the device's medium date format. A click
 * opens a picker through the injected DialogHelper. The picked date passes through setWidgetValue
 * like any value set from outside, which updates the label, the field info and the date the picker
 * next opens on.
 */
package com.weldaza.fma.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.dialogs.DateDialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date chosen in a date picker; the value is "yyyy-MM-dd" and the field shows the date in the
 * user's format.
 */
public class CreateAccountFieldDate extends CreateAccountFieldView<TextView> {

    /**
     * Without a helper, clicks on the field do nothing.
     */
    private DialogHelper dialogHelper;
    private Calendar defaultDate;

    /**
     * Created by a field initializer, which runs after the base constructor has already called
     * doSetupWidget. It is read only on a click or in updateDialogListener, when it is already
     * set.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar date = Calendar.getInstance();
            // clear zeroes the time fields, so the value depends only on year, month and day. The
            // picker's month is zero-based, and Calendar.set expects the same.
            date.clear();
            date.set(year, month, dayOfMonth);
            // Formatting and then parsing again in setWidgetValue keeps one path for both picked
            // and supplied dates.
            setWidgetValue(valueFormat().format(date.getTime()));
        }
    };

    public CreateAccountFieldDate(Context context) {
        super(context);
    }

    @Override
    protected TextView createWidget() {
        TextView text = new TextView(getContext(), null, android.R.attr.spinnerStyle);
        text.setId(R.id.field_date);
        return text;
    }

    @Override
    protected void doSetupWidget() {
        getWidget().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogHelper != null) {
                    // With no field info the picker gets title 0.
                    int title = getInfo() != null ? getInfo().getLabel() : 0;
                    dialogHelper.showExpDatePickerDialog(title, defaultDate, dateSetListener);
                }
            }
        });
    }

    public void setDialogHelper(DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    /**
     * The date the picker opens on.
     */
    public void setDefaultDate(Calendar defaultDate) {
        // The Calendar is stored, not copied. A later valid setWidgetValue changes this same
        // object in place.
        this.defaultDate = defaultDate;
    }

    /**
     * Binds a picker that is still shown from before a recreation to this field.
     */
    public void updateDialogListener() {
        if (dialogHelper != null) {
            // Only a DateDialogFragment can take a new listener; any other dialog returned is left
            // alone.
            DialogFragment dialog = dialogHelper.getExpDatePickerDialog();
            if (dialog instanceof DateDialogFragment) {
                ((DateDialogFragment) dialog).setDateChangeListener(dateSetListener);
            }
        }
    }

    @Override
    protected void setWidgetHint(String hint) {
        getWidget().setHint(hint);
    }

    /**
     * A value that is not a "yyyy-MM-dd" date clears the field.
     */
    @Override
    public void setWidgetValue(String value) {
        Date date = null;
        if (value != null) {
            try {
                // Strict parsing rejects dates that do not exist, such as month 13 or day 30 of
                // February, so they clear the field rather than roll into the next month.
                date = valueFormat().parse(value);
            } catch (ParseException e) {
                date = null;
            }
        }
        if (date != null) {
            getWidget().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
            // The picker then opens on the date last set rather than on its own default.
            if (defaultDate == null) {
                defaultDate = Calendar.getInstance();
            }
            defaultDate.setTime(date);
            onWidgetValueChanged(value);
        } else {
            getWidget().setText(null);
            // Invalid or null input is recorded as an empty value, not as the rejected text.
            onWidgetValueChanged("");
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state between
     * calls.
     */
    private static SimpleDateFormat valueFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        return format;
    }
}
