/*
 * Checks a password confirmation field against the password field it was built with; it passes
 * only when the confirmation is non-null, at least the minimum login password length, and equal to
 * the password.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Validates the password confirmation: it must equal the password and be long enough.
 */
public class ValidateTextPassword implements ValidateField<CreateAccountFieldInfo> {

    private final CreateAccountFieldInfo passwordInfo;

    public ValidateTextPassword(CreateAccountFieldInfo passwordInfo) {
        this.passwordInfo = passwordInfo;
    }

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // The password's value is read on each call, not at construction, so later edits to that
        // field count.
        String confirmation = field != null ? field.getValue() : null;
        return confirmation != null
                && confirmation.length() >= ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH
                && confirmation.equals(passwordInfo.getValue());
    }
}
