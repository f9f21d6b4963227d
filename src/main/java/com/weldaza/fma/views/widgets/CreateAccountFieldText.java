/*
 * Wraps an EditText. A text watcher copies every edit, including text set by setWidgetValue, into
 * the field info. Subclasses call super.doSetupWidget so the watcher stays attached, then adjust
 * input type or filters.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A free-text field.
 */
public class CreateAccountFieldText extends CreateAccountFieldView<EditText> {

    public CreateAccountFieldText(Context context) {
        super(context);
    }

    public CreateAccountFieldText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateAccountFieldText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected EditText createWidget() {
        return new AppCompatEditText(getContext());
    }

    @Override
    protected void doSetupWidget() {
        // Only afterTextChanged carries the value, so one report is made per edit with the full
        // text.
        getWidget().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onWidgetValueChanged(s.toString());
            }
        });
    }

    public void setInputType(int inputType) {
        getWidget().setInputType(inputType);
    }

    @Override
    protected void setWidgetHint(String hint) {
        getWidget().setHint(hint);
    }

    @Override
    public void setWidgetValue(String value) {
        // No direct report is needed here: setText triggers the watcher, which writes the value.
        getWidget().setText(value);
    }

    @Override
    public void setFieldViewAsInvalid(boolean isInvalid) {
        super.setFieldViewAsInvalid(isInvalid);
        // The hint is reused as the error message. null removes the error icon once the field is
        // valid.
        getWidget().setError(isInvalid ? getWidget().getHint() : null);
    }
}
