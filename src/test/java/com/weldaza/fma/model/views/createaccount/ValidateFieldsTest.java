/*
 * Checks the form's field validators on their own, with no Android runtime. Each validator gets a
 * CreateAccountFieldInfo built by field, and the age check gets a birth date that bornAgo computes
 * from the current clock. Every rule is tested on both sides, including blank, null and empty
 * input, a leap day, a wrong date layout and the exact thirteenth birthday.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the create-account and update-my-info forms check before anything is sent. */
public class ValidateFieldsTest {

    /**
     * Only the value is set on the field; no other property is filled in for these checks.
     */
    private static CreateAccountFieldInfo field(String value) {
        CreateAccountFieldInfo info = new CreateAccountFieldInfo();
        info.setValue(value);
        return info;
    }

    /** "yyyy-MM-dd" of today moved back by the given years and days. */
    private static CreateAccountFieldInfo bornAgo(int years, int days) {
        // The date starts from the device's current time and zone, so the result moves with the
        // clock. Years are removed before days, so bornAgo(13, 0) is the thirteenth birthday
        // falling today.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.DAY_OF_MONTH, -days);
        // Locale.US keeps the formatted digits ASCII whatever the default locale is.
        return field(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()));
    }

    @Test
    public void aRequiredTextMustHoldMoreThanBlanks() {
        assertTrue(new ValidateEmptyText().validate(field("Ann")));
        // A value of only spaces fails just like null, so the check trims or tests for blanks
        // rather than only for length.
        assertFalse(new ValidateEmptyText().validate(field("  ")));
        assertFalse(new ValidateEmptyText().validate(field(null)));
    }

    @Test
    public void anEmailNeedsAUserAndADomainWithADot() {
        assertTrue(new ValidateTextEmail().validate(field("ann.lane@mail.example.com")));
        assertFalse(new ValidateTextEmail().validate(field("ann@example")));
        assertFalse(new ValidateTextEmail().validate(field("ann.example.com")));
    }

    @Test
    public void theConfirmationMustRepeatAPasswordOfSixOrMore() {
        // The first pair matches at seven characters and passes. The next pair differs by one
        // character and fails. The last pair matches but has five characters, below the minimum of
        // six.
        assertTrue(new ValidateTextPassword(field("annpass")).validate(field("annpass")));
        assertFalse(new ValidateTextPassword(field("annpass")).validate(field("annpas5")));
        assertFalse(new ValidateTextPassword(field("ann12")).validate(field("ann12")));
    }

    @Test
    public void theReleaseMustBeAgreedTo() {
        assertTrue(new ValidateBoolean().validate(field("true")));
        assertFalse(new ValidateBoolean().validate(field("false")));
    }

    @Test
    public void aBirthDateMustBeARealDate() {
        // The day must exist in its year: a leap day passes in a leap year, and the same month and
        // day fail in a non-leap year. A slash layout fails even though it is a real date.
        assertTrue(new ValidateBirthDate().validate(field("1992-02-29")));
        assertFalse(new ValidateBirthDate().validate(field("1993-02-29")));
        assertFalse(new ValidateBirthDate().validate(field("06/01/1992")));
    }

    @Test
    public void theClientMustBeThirteenOrOlder() {
        assertTrue(ValidateBirthDate.validateAge(bornAgo(13, 0)));
        // A days value of -1 moves the date forward one day, so the thirteenth birthday is
        // tomorrow and the age check fails. An empty value returns false rather than throwing.
        assertFalse(ValidateBirthDate.validateAge(bornAgo(13, -1)));
        assertFalse(ValidateBirthDate.validateAge(field("")));
    }
}
