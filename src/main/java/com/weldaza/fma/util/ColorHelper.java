package com.weldaza.fma.util;

import android.graphics.Color;

/**
 * Colour arithmetic for the views.
 */
public class ColorHelper {

    /**
     * Scales the colour's alpha by the factor, e.g. 0.7f makes an opaque colour 70% opaque.
     */
    public static int adjustAlpha(int color, float factor) {
        // For example, alpha 255 with factor 0.7 gives round(178.5) = 179. The clamp keeps factors
        // above 1 or below 0 within 0..255.
        int alpha = Math.round(Color.alpha(color) * factor);
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Darkens a light colour by the factor (its brightness is multiplied by it); a dark colour,
     * which could hardly get darker, is lightened by the same proportion instead. Alpha is kept.
     */
    public static int colorByDarkeningOrLighteningTo(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] > 0.5f) {
            hsv[2] = hsv[2] * factor;
        } else {
            // For example, value 0.8 with factor 0.8 gives 0.64, while value 0.2 gives 1 - 0.8 ×
            // 0.8 = 0.36.
            hsv[2] = 1f - (1f - hsv[2]) * factor;
        }
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2]));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
