package com.weldaza.fma.views.widgets;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layers tinted with the normal, pressed or disabled colour according to the drawable's state.
 */
public class StateDrawable extends LayerDrawable {

    private int mNormalColor;
    private int mPressedColor;
    private int mDisabledColor;

    public StateDrawable(Drawable[] layers) {
        super(layers);
        // The tint goes into the layers' state, so they must not share it with other copies of
        // the same resource.
        mutate();
    }

    /**
     * Each setter reapplies the tint right away, so a new colour shows without waiting for a state
     * change.
     */
    public void setNormalColor(int color) {
        mNormalColor = color;
        onStateChange(getState());
    }

    public void setPressedColor(int color) {
        mPressedColor = color;
        onStateChange(getState());
    }

    public void setDisabledColor(int color) {
        mDisabledColor = color;
        onStateChange(getState());
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // A state set without state_enabled, including an empty one, counts as disabled. Pressed
        // only matters while enabled.
        boolean enabled = false;
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        // SRC_IN keeps each layer's alpha and swaps its colour. A colour never set is 0, which is
        // fully transparent.
        setColorFilter(!enabled ? mDisabledColor : pressed ? mPressedColor : mNormalColor, PorterDuff.Mode.SRC_IN);
        super.onStateChange(states);
        // Always true, so a redraw follows every state change.
        return true;
    }

    @Override
    public boolean isStateful() {
        // True, so views pass their state changes to this drawable.
        return true;
    }
}
