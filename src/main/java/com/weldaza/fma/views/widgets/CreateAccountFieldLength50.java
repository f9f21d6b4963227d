/*
 * Applies the base text field's setup and then limits input to 50 characters.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputFilter;

/**
 * A text field that takes at most 50 characters.
 */
public class CreateAccountFieldLength50 extends CreateAccountFieldText {

    private static final int MAX_LENGTH = 50;

    public CreateAccountFieldLength50(Context context) {
        super(context);
    }

    @Override
    protected void doSetupWidget() {
        super.doSetupWidget();
        // setFilters replaces the whole filter array, so any filter set earlier on the widget is
        // dropped.
        getWidget().setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
    }
}
