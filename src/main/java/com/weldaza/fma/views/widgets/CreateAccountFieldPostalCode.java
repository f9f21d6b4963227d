package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A postal code; letters are allowed (and capitalised) for the countries that use them.
 */
public class CreateAccountFieldPostalCode extends CreateAccountFieldText {

    public CreateAccountFieldPostalCode(Context context) {
        super(context);
    }

    @Override
    protected void doSetupWidget() {
        super.doSetupWidget();
        // The keyboard offers no dictionary suggestions. Capitals are only asked of the keyboard,
        // not enforced.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
