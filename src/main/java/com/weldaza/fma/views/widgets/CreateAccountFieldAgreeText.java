/*
 * A sign-up form field made of an agreement text shown in a WebView and a checkbox whose checked
 * state is the field's value. createWidget inflates the layout, and doSetupWidget binds both
 * views, reports the starting value "false" and forwards each later check change as "true" or
 * "false" through onWidgetValueChanged. Marking the field invalid puts an error on the checkbox,
 * and checking the box clears it.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.weldaza.fma.R;

import java.util.Locale;

public class CreateAccountFieldAgreeText extends CreateAccountFieldView<LinearLayout> {

    private WebView webView;
    private AppCompatCheckBox checkBox;

    public CreateAccountFieldAgreeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CreateAccountFieldAgreeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateAccountFieldAgreeText(Context context) {
        super(context);
    }

    /**
     * Left empty, because this field displays no hint.
     */
    @Override
    protected void setWidgetHint(String hint) {
    }

    @Override
    protected void doSetupWidget() {
        webView = (WebView)findViewById(R.id.webView);
        checkBox = (AppCompatCheckBox)findViewById(R.id.checkBox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBox.setError(null);
                }
                // String.valueOf gives "true" or "false", the same strings that setWidgetValue
                // accepts.
                CreateAccountFieldAgreeText.this.onWidgetValueChanged(String.valueOf(isChecked));
            }
        });

        // Reports the unchecked default so the field has a value before the user touches it.
        onWidgetValueChanged("false");
        setAppCompatCheckBoxColors(checkBox);
    }

    @Override
    protected LinearLayout createWidget() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // With attachToRoot false, the layout params come from this view but the inflated layout
        // is not added to it here.
        return (LinearLayout) li.inflate(R.layout.create_account_agree_text, this, false);
    }

    @Override
    public void setWidgetValue(String value) {
        if (value != null) {
            // Matches case-insensitively under Locale.US, so "TRUE" checks the box and any other
            // non-null text unchecks it. A state change fires the listener above, which reports
            // the new value.
            checkBox.setChecked("true".equals(value.toLowerCase(Locale.US)));
        } else {
            checkBox.setChecked(false);
        }
    }

    public void setAgreementText(String agreementData) {
        // Loaded as an inline HTML page encoded as UTF-8, taken as it is rather than URL-escaped.
        webView.loadDataWithBaseURL(null, agreementData, "text/html", "UTF-8", null);
    }

    @Override
    public void setFieldViewAsInvalid(boolean isInvalid) {

        // An empty message shows the error marker with no text, and null clears it.
        checkBox.setError(isInvalid ? "" : null);
    }

    private ColorStateList getCheckboxColors() {
        int [][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };

        // Both states use the same color, so the box tint does not change when it is checked.
        int[] colors = new int[] {
                ContextCompat.getColor(getContext(), R.color.menuPrimaryText),
                ContextCompat.getColor(getContext(), R.color.menuPrimaryText)
        };

        return new ColorStateList(states, colors);
    }

    public void setAppCompatCheckBoxColors(AppCompatCheckBox _checkbox){
        _checkbox.setSupportButtonTintList(getCheckboxColors());
    }
}
