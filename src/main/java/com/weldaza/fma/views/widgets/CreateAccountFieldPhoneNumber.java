package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;

import com.weldaza.fma.constants.ApplicationConstants;

/**
 * A phone number, formatted for the device's country while typing unless the customization
 * turns formatting off.
 */
public class CreateAccountFieldPhoneNumber extends CreateAccountFieldText {

    public CreateAccountFieldPhoneNumber(Context context) {
        super(context);
    }

    @Override
    protected void doSetupWidget() {
        super.doSetupWidget();
        setInputType(InputType.TYPE_CLASS_PHONE);
        // The watcher formats by the country of the device locale. With formatting off, the number
        // stays exactly as typed.
        if (!ApplicationConstants.CUSTOMIZATIONS_DISABLE_PHONE_FORMATTING) {
            getWidget().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
    }
}
