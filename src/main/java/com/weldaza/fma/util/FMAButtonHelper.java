/*
 * Builds a background that changes with the button's state: one rounded GradientDrawable for each
 * state, all with the same corner radius, collected in a StateListDrawable that the button then
 * uses.
 */
package com.weldaza.fma.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * Paints action buttons in a flat colour with distinct pressed and disabled looks.
 */
public class FMAButtonHelper {

    private static final float CORNER_RADIUS_DP = 4f;

    public static void setButtonBackgroundColor(Button button, int color) {
        // 4dp converted to pixels, so at density 2.0 the radius is 8px.
        float radius = CORNER_RADIUS_DP * button.getResources().getDisplayMetrics().density;

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(ColorHelper.adjustAlpha(color, 0.4f), radius));
        background.addState(new int[]{android.R.attr.state_pressed},
                shape(ColorHelper.colorByDarkeningOrLighteningTo(color, 0.8f), radius));
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state, so this default entry must come last.
        background.addState(new int[]{}, shape(color, radius));
        button.setBackground(background);
    }

    private static Drawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
