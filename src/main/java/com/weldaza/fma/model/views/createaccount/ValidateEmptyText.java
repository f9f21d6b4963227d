/*
 * Accepts a create-account field only when the field exists and StringUtil.isEmpty finds its value
 * not empty; a null field is rejected before its value is read.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.util.StringUtil;

/**
 * Valid when the field holds some non-blank text.
 */
public class ValidateEmptyText implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field != null && !StringUtil.isEmpty(field.getValue());
    }
}
