package com.weldaza.fma.model.views;

/**
 * One create-account form field: its label and hint (string resources), the request parameter it
 * is sent as, and the value the user entered.
 */
public class CreateAccountFieldInfo {

    /**
     * These are string resource ids, not text; resolve them through a Context.
     */
    private int hint;
    private int label;
    /**
     * Sent as the request's parameter name, so it must match the service's spelling exactly.
     */
    private String parameterName;
    /**
     * Null until the user enters something.
     */
    private String value;

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
