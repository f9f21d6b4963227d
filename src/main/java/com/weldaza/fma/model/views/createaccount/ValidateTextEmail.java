/*
 * Accepts a create-account field whose trimmed value matches the configured email pattern as a
 * whole.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field holds an email address.
 */
public class ValidateTextEmail implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field != null && field.getValue() != null
                && field.getValue().trim().matches(ApplicationConstants.EMAIL_VALIDATION_PATTERN);
    }
}
