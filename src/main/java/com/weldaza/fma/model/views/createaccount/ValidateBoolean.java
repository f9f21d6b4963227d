package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field holds "true" (any case), e.g. a ticked agreement box.
 */
public class ValidateBoolean implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // equalsIgnoreCase gives false for a null value, so "TRUE" passes while an empty or
        // missing value fails.
        return field != null && "true".equalsIgnoreCase(field.getValue());
    }
}
