package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * The app's alert dialogs: an {@link AlertDialog} whose type puts a coloured icon by the title,
 * with an optional share button in the title bar.
 */
public class EngageDialog {

    public enum EngageDialogType {
        ERROR_DIALOG(FontAwesomeIcons.fa_exclamation_circle, R.color.errorAction),
        SUCCESS_DIALOG(FontAwesomeIcons.fa_check_circle, R.color.successAction),
        ALERT_DIALOG(FontAwesomeIcons.fa_exclamation_triangle, R.color.alertAction),
        INFO_DIALOG(FontAwesomeIcons.fa_info_circle, R.color.primaryAction);

        private final FontAwesomeIcons icon;
        private final int colorRes;

        EngageDialogType(FontAwesomeIcons icon, int colorRes) {
            this.icon = icon;
            this.colorRes = colorRes;
        }
    }

    public interface OnShareButtonClickListener {
        void onShareButtonClick(DialogInterface dialog);
    }

    public static class Builder {

        private static final int ICON_SIZE_DP = 24;

        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence title;
        private Drawable icon;
        private EngageDialogType type;
        private OnShareButtonClickListener shareListener;
        private Boolean canceledOnTouchOutside;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setType(EngageDialogType type) {
            this.type = type;
            return this;
        }

        /**
         * An explicit icon replaces the one of the type.
         */
        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMessage(int messageRes) {
            builder.setMessage(messageRes);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textRes, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textRes, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(textRes, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        /**
         * Adds a share button to the title bar; a tap calls the listener and leaves the dialog
         * open.
         */
        public Builder setOnShareButtonClickListener(OnShareButtonClickListener listener) {
            this.shareListener = listener;
            return this;
        }

        public AlertDialog create() {
            Drawable titleIcon = icon;
            if (titleIcon == null && type != null) {
                titleIcon = new IconDrawable(context, type.icon).colorRes(type.colorRes).sizeDp(ICON_SIZE_DP);
            }

            ImageButton shareButton = null;
            if (shareListener != null) {
                // A custom title holds the title text and the share button side by side.
                LinearLayout titleBar = new LinearLayout(context);
                titleBar.setOrientation(LinearLayout.HORIZONTAL);
                titleBar.setGravity(Gravity.CENTER_VERTICAL);
                int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
                titleBar.setPadding(padding, padding, padding / 2, 0);

                TextView titleText = new TextView(context);
                titleText.setText(title);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleText.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
                titleText.setCompoundDrawablePadding(padding / 2);
                titleBar.addView(titleText, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                shareButton = new ImageButton(context);
                shareButton.setId(R.id.dialog_share);
                shareButton.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_share_alt)
                        .colorRes(R.color.primaryAction).sizeDp(ICON_SIZE_DP));
                shareButton.setBackgroundColor(0);
                shareButton.setContentDescription(context.getString(R.string.dialog_share));
                titleBar.addView(shareButton);

                builder.setCustomTitle(titleBar);
            } else {
                builder.setTitle(title);
                builder.setIcon(titleIcon);
            }

            final AlertDialog dialog = builder.create();
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            if (shareButton != null) {
                final OnShareButtonClickListener listener = shareListener;
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShareButtonClick(dialog);
                    }
                });
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
