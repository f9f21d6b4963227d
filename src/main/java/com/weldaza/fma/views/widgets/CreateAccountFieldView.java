package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * One field of the create-account form: a vertical layout holding the input widget made by
 * {@link #createWidget()}. Whatever the user enters is written to the field info through
 * {@link #onWidgetValueChanged(String)}.
 * <p>
 * The widget is made and set up while the base constructor runs, so subclasses must not give
 * initial values to fields that createWidget or doSetupWidget assign.
 */
public abstract class CreateAccountFieldView<W extends View> extends LinearLayout {

    private W widget;
    private CreateAccountFieldInfo info;

    public CreateAccountFieldView(Context context) {
        super(context);
        init();
    }

    public CreateAccountFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreateAccountFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Order matters: the widget is made, then added, then set up. doSetupWidget may look up its
     * parts inside this layout.
     */
    private void init() {
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.field_padding);
        // Vertical padding is half: a field_padding of 16 px gives 16 left and right, 8 top and
        // bottom. An odd value such as 15 gives 7.
        setPadding(padding, padding / 2, padding, padding / 2);
        widget = createWidget();
        addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        doSetupWidget();
    }

    protected abstract W createWidget();

    /**
     * Called once the widget is in this layout, to look up its parts and attach listeners.
     */
    protected abstract void doSetupWidget();

    protected abstract void setWidgetHint(String hint);

    public abstract void setWidgetValue(String value);

    protected W getWidget() {
        return widget;
    }

    public CreateAccountFieldInfo getInfo() {
        return info;
    }

    public void setInfo(CreateAccountFieldInfo info) {
        // Changes made before this call are dropped. Call setWidgetValue after setInfo to fill the
        // info.
        this.info = info;
        // A hint of 0 means none, and an earlier hint stays in place.
        if (info != null && info.getHint() != 0) {
            setWidgetHint(getContext().getString(info.getHint()));
        }
    }

    /**
     * Widgets report every change here; before setInfo there is nothing to write to.
     */
    protected void onWidgetValueChanged(String value) {
        if (info != null) {
            info.setValue(value);
        }
    }

    /**
     * Tints the field's background while it is invalid.
     */
    public void setFieldViewAsInvalid(boolean isInvalid) {
        // A valid field gets a transparent background, which replaces any other background it had.
        setBackgroundColor(isInvalid ? ContextCompat.getColor(getContext(), R.color.invalidFieldBackground) : Color.TRANSPARENT);
    }
}
