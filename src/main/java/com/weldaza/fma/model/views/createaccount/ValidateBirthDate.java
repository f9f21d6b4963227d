package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Valid when the field holds a date as "yyyy-MM-dd".
 */
public class ValidateBirthDate implements ValidateField<CreateAccountFieldInfo> {

    /**
     * Youngest age allowed to create an account (COPPA).
     */
    private static final int MINIMUM_AGE = 13;

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return parse(field) != null;
    }

    /**
     * True when the birth date makes the user at least 13 years old today, or when that rule is
     * switched off by the customization; a missing or malformed date is not valid.
     */
    public static boolean validateAge(CreateAccountFieldInfo field) {
        Date birthDate = parse(field);
        if (birthDate == null) {
            return false;
        }
        // Checked after parsing, so a malformed date fails even when the age rule is off.
        if (ApplicationConstants.CUSTOMIZATIONS_DISABLE_COPPA_AGE_RESTRICTION) {
            return true;
        }
        // This is now minus 13 years, at the current time of day. A 13th birthday falling today
        // passes, because the parsed date is midnight; one falling tomorrow fails.
        Calendar latestAllowed = Calendar.getInstance();
        latestAllowed.add(Calendar.YEAR, -MINIMUM_AGE);
        return !birthDate.after(latestAllowed.getTime());
    }

    /**
     * A missing field, a missing value or a malformed date all give null, which both checks treat
     * as invalid.
     */
    private static Date parse(CreateAccountFieldInfo field) {
        if (field == null || field.getValue() == null) {
            return null;
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and cannot be
        // shared in a static. Locale.US keeps the digits and calendar fixed whatever the device
        // locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects a day like the 30th of February instead of rolling it into March.
        format.setLenient(false);
        try {
            return format.parse(field.getValue());
        } catch (ParseException e) {
            return null;
        }
    }
}
