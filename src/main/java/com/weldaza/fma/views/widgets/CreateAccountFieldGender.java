/*
 * Builds a RadioGroup holding a label and two buttons. The group's check listener is the only
 * place a value reaches the field info. Because of that, setWidgetValue just checks a button or
 * clears the group and lets the listener report the result.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldaza.fma.R;

import java.util.Locale;

/**
 * Gender as two radio buttons after a label; the value is "male", "female" or empty.
 */
public class CreateAccountFieldGender extends CreateAccountFieldView<RadioGroup> {

    private static final String MALE = "male";
    private static final String FEMALE = "female";

    /**
     * These have no initial values because createWidget assigns them while the base constructor
     * runs. An initializer would run later and overwrite them.
     */
    private TextView label;
    private AppCompatRadioButton male;
    private AppCompatRadioButton female;

    public CreateAccountFieldGender(Context context) {
        super(context);
    }

    @Override
    protected RadioGroup createWidget() {
        RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(RadioGroup.HORIZONTAL);

        label = new TextView(getContext());
        // With zero width and weight 1 the label takes all the space the two wrapped buttons leave
        // free.
        group.addView(label, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));

        male = new AppCompatRadioButton(getContext());
        // Fixed ids let the check listener map checkedId back to a gender.
        male.setId(R.id.gender_male);
        male.setText(R.string.create_account_gender_male);
        group.addView(male);

        female = new AppCompatRadioButton(getContext());
        female.setId(R.id.gender_female);
        female.setText(R.string.create_account_gender_female);
        group.addView(female);
        return group;
    }

    @Override
    protected void doSetupWidget() {
        getWidget().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the two buttons, such as the −1 reported when the group is
                // cleared, becomes an empty value.
                String value = "";
                if (checkedId == R.id.gender_male) {
                    value = MALE;
                } else if (checkedId == R.id.gender_female) {
                    value = FEMALE;
                }
                onWidgetValueChanged(value);
            }
        });
    }

    @Override
    protected void setWidgetHint(String hint) {
        label.setText(hint);
    }

    @Override
    public void setWidgetValue(String value) {
        String gender = value != null ? value.toLowerCase(Locale.US) : "";
        if (MALE.equals(gender)) {
            // Matching ignores case, so "Male" and "MALE" both select this button.
            male.setChecked(true);
        } else if (FEMALE.equals(gender)) {
            female.setChecked(true);
        } else {
            // A clear changes the value only when a button was checked. If none was, the listener
            // does not fire and the field info is left as it was.
            getWidget().clearCheck();
        }
    }
}
