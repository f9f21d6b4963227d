package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Locale;

/**
 * A check box labelled with the hint; the value is "true" or "false".
 */
public class CreateAccountFieldCheckbox extends CreateAccountFieldView<CheckBox> {

    public CreateAccountFieldCheckbox(Context context) {
        super(context);
    }

    @Override
    protected CheckBox createWidget() {
        return new AppCompatCheckBox(getContext());
    }

    @Override
    protected void doSetupWidget() {
        getWidget().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle, by the user or by code, writes "true" or "false".
                onWidgetValueChanged(String.valueOf(isChecked));
            }
        });
    }

    @Override
    protected void setWidgetHint(String hint) {
        getWidget().setText(hint);
    }

    /**
     * Also reports the value when the box does not change, so the field always holds one.
     */
    @Override
    public void setWidgetValue(String value) {
        // The match ignores case: "TRUE" checks the box. Null, "yes" or "1" leave it unchecked.
        boolean checked = value != null && "true".equals(value.toLowerCase(Locale.US));
        getWidget().setChecked(checked);
        // When the box does change, the listener has already written the same value.
        onWidgetValueChanged(String.valueOf(checked));
    }
}
