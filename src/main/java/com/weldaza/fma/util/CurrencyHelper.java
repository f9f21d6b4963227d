package com.weldaza.fma.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Currency formatters for the studio's amounts.
 */
public class CurrencyHelper {

    /**
     * The studio's locale code ("en_US" or "en-US") gives the number style; with region currency the
     * amounts are in that region's currency, otherwise in the device's currency.
     */
    public static NumberFormat getFormatter(String studioLocaleCode, boolean useRegionCurrency) {
        NumberFormat formatter = getFormatterFromLocaleCode(studioLocaleCode);
        if (!useRegionCurrency) {
            try {
                // Only the currency changes; the grouping, decimals and symbol placement of the
                // studio locale stay.
                formatter.setCurrency(NumberFormat.getCurrencyInstance(Locale.getDefault()).getCurrency());
            } catch (IllegalArgumentException e) {
                // the device locale has no currency: keep the studio's
            }
        }
        return formatter;
    }

    /**
     * A currency formatter for a locale code such as "en-US" or "en_CA"; an empty code means the device locale.
     */
    public static NumberFormat getFormatterFromLocaleCode(String localeCode) {
        Locale locale = StringUtil.isEmpty(localeCode) ? Locale.getDefault()
                : Locale.forLanguageTag(localeCode.trim().replace('_', '-'));
        return NumberFormat.getCurrencyInstance(locale);
    }
}
