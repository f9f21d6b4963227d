package com.weldaza.fma.model.views;

/**
 * Checks a form value.
 */
public interface ValidateField<T> {

    /**
     * A null field is invalid in every implementation except ValidateNull.
     */
    boolean validate(T field);
}
