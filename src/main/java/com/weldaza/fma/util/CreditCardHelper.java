/*
 * Helpers for card entry: a watcher that regroups typed digits, a Luhn checksum test, and a brand
 * icon placed beside a TextView. They share no state, and the brand is chosen by matching text in
 * the card type name.
 */
package com.weldaza.fma.util;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Locale;

/**
 * Card number helpers: typing format, Luhn checksum and the brand icon.
 */
public class CreditCardHelper {

    private static final int ICON_SIZE_DP = 24;

    /**
     * Formats the number while it is typed, in groups of four digits split by spaces.
     */
    public static void attachTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Set while this watcher rewrites the text, because s.replace fires afterTextChanged
            // again; the nested call returns at once instead of looping.
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                // Every non-digit, whether typed or pasted, is dropped before regrouping, so
                // "41111" and "4111-1" both become "4111 1".
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        formatted.append(' ');
                    }
                    formatted.append(digits.charAt(i));
                }
                // The text is replaced only when it differs, so text that is already grouped is
                // left untouched.
                if (!formatted.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }

    /**
     * The Luhn checksum of a card number; spaces are ignored, any other non-digit fails.
     */
    public static boolean luhnTest(String number) {
        // Null, or a string of only spaces, leaves an empty string, which fails the check below.
        String digits = number == null ? "" : number.replace(" ", "");
        if (digits.length() == 0 || !digits.matches("[0-9]+")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit and doubles every second one; a doubled digit above 9
        // loses 9. For "59" that gives 9 + (10 − 9) = 10, a valid checksum.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Puts the card brand's icon beside the text: at the end for Gravity.END or RIGHT, else at the start.
     */
    public static void setCardSymbol(TextView textView, String cardType, int gravity) {
        Drawable icon = new IconDrawable(textView.getContext(), iconFor(cardType))
                .color(textView.getCurrentTextColor()).sizeDp(ICON_SIZE_DP);
        // The RIGHT test passes for any gravity that contains RIGHT's bits, such as END or
        // FILL_HORIZONTAL. START, LEFT and CENTER_HORIZONTAL put the icon at the start.
        boolean end = (gravity & Gravity.END) == Gravity.END || (gravity & Gravity.RIGHT) == Gravity.RIGHT;
        textView.setCompoundDrawablesWithIntrinsicBounds(end ? null : icon, null, end ? icon : null, null);
    }

    private static FontAwesomeIcons iconFor(String cardType) {
        // Lower-cased with Locale.US, so matching does not depend on the device language, and
        // spaces are removed, so "American Express" matches. The first matching brand wins, and
        // unknown or null types get the generic card icon.
        String type = cardType == null ? "" : cardType.toLowerCase(Locale.US).replace(" ", "");
        if (type.contains("visa")) {
            return FontAwesomeIcons.fa_cc_visa;
        } else if (type.contains("master")) {
            return FontAwesomeIcons.fa_cc_mastercard;
        } else if (type.contains("americanexpress") || type.contains("amex")) {
            return FontAwesomeIcons.fa_cc_amex;
        } else if (type.contains("discover")) {
            return FontAwesomeIcons.fa_cc_discover;
        }
        return FontAwesomeIcons.fa_credit_card;
    }
}
