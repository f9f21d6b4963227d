/*
 * Builds and shows the app's dialogs for one Activity through EngageDialog builders and support
 * dialog fragments. Each instance method that shows a dialog passes a canShow check before
 * building it, then sets the type, title, message and buttons. Button labels travel in a
 * SparseArray keyed by DialogInterface button constants, which setButtons reads back. The progress
 * dialog is the only mutable state: it is created once per helper and reused, so showing and
 * hiding must go through the same DialogHelper instance.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.EngageDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.weldaza.fma.R;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.fragments.dialogs.DateDialogFragment;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

import java.util.Calendar;

/**
 * Shows the app's dialogs on one activity: the modal progress dialog, error, success, alert and
 * info dialogs, and dialog fragments. Nothing is shown once the activity is gone or finishing.
 */
public class DialogHelper {

    /**
     * Every dialog shown through showFragmentDialog carries this one tag, and getDialogFragment
     * looks it up by that tag alone, so such dialogs are not told apart.
     */
    private static final String FRAGMENT_DIALOG_TAG = "DialogHelper.FRAGMENT_DIALOG";
    /**
     * A separate tag for the expiry date picker, read back by getExpDatePickerDialog.
     */
    private static final String DATE_PICKER_TAG = "DialogHelper.DATE_PICKER";

    private final Activity activity;
    /**
     * Null until the first showModalProgressDialog call; after that it is kept and reused for the
     * helper's lifetime.
     */
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Showing a dialog on a finishing activity can throw or leak its window, so the show methods
     * return without showing anything when this is false.
     */
    private boolean canShow() {
        return activity != null && !activity.isFinishing();
    }

    // region progress

    public void showModalProgressDialog() {
        showModalProgressDialog(R.string.progress_dialog_loading_message);
    }

    /**
     * Shows the one progress dialog of this helper, or updates its message when already shown.
     */
    public void showModalProgressDialog(int messageRes) {
        if (!canShow()) {
            return;
        }
        // Created lazily with an indeterminate spinner and made non-cancelable, so back presses
        // and outside taps cannot close it; only hideModalProgressDialog does.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(activity.getString(messageRes));
        // A second call while the dialog is shown only changes its message.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideModalProgressDialog() {
        // Does nothing when no dialog was created or it is already hidden, so extra hide calls do
        // no harm.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // endregion

    // region errors

    public void showErrorDialog(Throwable error) {
        showErrorDialog(null, error, null, null);
    }

    public void showErrorDialog(String title, Throwable error) {
        showErrorDialog(title, error, null, null);
    }

    /**
     * The single button is the positive one.
     */
    public void showErrorDialog(Throwable error, DialogInterface.OnClickListener listener) {
        showErrorDialog(null, error, null, listener);
    }

    public void showErrorDialog(Throwable error, SparseArray<CharSequence> buttonLabels,
                                DialogInterface.OnClickListener listener) {
        showErrorDialog(null, error, buttonLabels, listener);
    }

    /**
     * A null error makes getErrorMessage choose the network error text.
     */
    public void showConnectionErrorDialog() {
        showErrorDialog(null, null, null, null);
    }

    /**
     * The title falls back to the generic error title. Without button labels, the dialog gets a
     * single OK positive button wired to the listener, which may be null.
     */
    private void showErrorDialog(String title, Throwable error, SparseArray<CharSequence> buttonLabels,
                                 DialogInterface.OnClickListener listener) {
        if (!canShow()) {
            return;
        }
        EngageDialog.Builder builder = getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.ERROR_DIALOG)
                .setTitle(title != null ? title : activity.getString(R.string.dialog_error_title))
                .setMessage(getErrorMessage(error));
        if (buttonLabels != null) {
            setButtons(builder, buttonLabels, listener);
        } else {
            builder.setPositiveButton(android.R.string.ok, listener);
        }
        builder.show();
    }

    /**
     * Connection failures (and a missing error) read as the network error; anything else shows
     * its own message.
     */
    private String getErrorMessage(Throwable error) {
        if (error == null || error instanceof NoConnectionError || error instanceof TimeoutError) {
            return activity.getString(R.string.network_operation_error);
        }
        String message = error.getMessage();
        // When StringUtil.isEmpty finds the message empty, the generic unknown-error text is shown
        // instead.
        if (StringUtil.isEmpty(message)) {
            return activity.getString(R.string.dialog_error_unknown_message);
        }
        return message;
    }

    // endregion

    // region success

    /**
     * The single button of a success dialog is the neutral one.
     */
    public void showSuccessDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        // Reads the title string before the delegate's canShow check, so the activity must be
        // non-null here.
        showSuccessDialog(activity.getString(R.string.dialog_success_title), message, listener);
    }

    public void showSuccessDialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        showSuccessDialog(activity.getString(titleRes), activity.getString(messageRes), listener);
    }

    public void showSuccessDialog(CharSequence title, CharSequence message,
                                  DialogInterface.OnClickListener listener) {
        if (!canShow()) {
            return;
        }
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.SUCCESS_DIALOG)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, listener)
                .show();
    }

    public void showSuccessDialog(CharSequence message, SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener,
                                  EngageDialog.OnShareButtonClickListener shareListener) {
        showSuccessDialog(activity.getString(R.string.dialog_success_title), message, buttonLabels,
                listener, shareListener);
    }

    /**
     * One button for each label; a share listener adds the share button to the title.
     */
    public void showSuccessDialog(CharSequence title, CharSequence message,
                                  SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener,
                                  EngageDialog.OnShareButtonClickListener shareListener) {
        if (!canShow()) {
            return;
        }
        EngageDialog.Builder builder = getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.SUCCESS_DIALOG)
                .setTitle(title)
                .setMessage(message)
                .setOnShareButtonClickListener(shareListener);
        // The labels must be non-null here, unlike the error path, because setButtons reads from
        // them directly; an empty array leaves the dialog with no buttons.
        setButtons(builder, buttonLabels, listener);
        builder.show();
    }

    // endregion

    // region alerts

    public void showAlertDialog(int titleRes, int messageRes) {
        showAlertDialog(activity.getString(titleRes), activity.getString(messageRes), null);
    }

    public void showAlertDialog(String title, String message, DialogInterface.OnDismissListener listener) {
        if (!canShow()) {
            return;
        }
        // The OK button has no click listener of its own; the caller learns of the close only
        // through the dismiss listener, which may be null.
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.ALERT_DIALOG)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    /**
     * Yes is the positive button, no the negative one.
     */
    public void showAlertYesNoDialog(String title, String message, DialogInterface.OnClickListener listener) {
        if (!canShow()) {
            return;
        }
        // Both buttons share one listener, which tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.ALERT_DIALOG)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .show();
    }

    /**
     * Offers to complete the profile; yes opens the profile form on the host's stack.
     */
    public void showMissingRequiredFieldsDialog() {
        showOpenFragmentDialog(R.string.dialog_missing_required_fields_title,
                R.string.dialog_missing_required_fields_message, false);
    }

    /**
     * Offers to add a card; yes opens the card form on the host's stack.
     */
    public void showMissingBillingInformationDialog() {
        showOpenFragmentDialog(R.string.dialog_missing_billing_info_title,
                R.string.dialog_missing_billing_info_message, true);
    }

    private void showOpenFragmentDialog(int titleRes, int messageRes, final boolean billing) {
        showAlertYesNoDialog(activity.getString(titleRes), activity.getString(messageRes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the yes button acts, and only when the host is an FMAActivity that
                        // can push fragments; otherwise nothing further happens.
                        if (which == DialogInterface.BUTTON_POSITIVE && activity instanceof FMAActivity) {
                            ((FMAActivity) activity).addFragmentToStack(billing
                                    ? NavigationActivityHelper.getProfileUpdateCCFragment()
                                    : NavigationActivityHelper.getProfileUpdateMyInfoFragment());
                        }
                    }
                });
    }

    public void showInfoDialog(String title, String message, Icon icon, int colorRes,
                               DialogInterface.OnDismissListener listener) {
        if (!canShow()) {
            return;
        }
        // The icon is drawn at 24dp in the given colour resource.
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.INFO_DIALOG)
                .setIcon(new IconDrawable(activity, icon).colorRes(colorRes).sizeDp(24))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    // endregion

    // region date pickers

    public void showExpDatePickerDialog(int titleRes, DatePickerDialog.OnDateSetListener listener) {
        // The picker starts at the current date.
        showExpDatePickerDialog(titleRes, Calendar.getInstance(), listener);
    }

    public void showExpDatePickerDialog(int titleRes, Calendar date, DatePickerDialog.OnDateSetListener listener) {
        if (!canShow()) {
            return;
        }
        DateDialogFragment dialog = DateDialogFragment.newInstance(titleRes, date);
        dialog.setDateChangeListener(listener);
        // Tagged so that getExpDatePickerDialog can find it again through the same fragment
        // manager.
        dialog.show(getFragmentManager(activity), DATE_PICKER_TAG);
    }

    /**
     * The date picker shown by this activity, also after a recreation; null when none is shown.
     */
    public DialogFragment getExpDatePickerDialog() {
        // Only a null activity is ruled out here; a finishing activity still has a fragment
        // manager to search.
        if (activity == null) {
            return null;
        }
        Fragment fragment = getFragmentManager(activity).findFragmentByTag(DATE_PICKER_TAG);
        // A fragment under the tag that is not a DialogFragment gives null.
        return fragment instanceof DialogFragment ? (DialogFragment) fragment : null;
    }

    // endregion

    // region static helpers

    public static EngageDialog.Builder getDialogBuilder(Context context) {
        // A new builder on each call; nothing here checks whether the context can show a dialog.
        return new EngageDialog.Builder(context);
    }

    public static void showFragmentDialog(Activity activity, DialogFragment dialog) {
        // Unlike the instance methods, this skips the canShow check, so the caller must make sure
        // the activity can still show dialogs.
        dialog.show(getFragmentManager(activity), FRAGMENT_DIALOG_TAG);
    }

    /**
     * The dialog fragment last shown with {@link #showFragmentDialog}, or null.
     */
    public static DialogFragment getDialogFragment(Activity activity) {
        Fragment fragment = getFragmentManager(activity).findFragmentByTag(FRAGMENT_DIALOG_TAG);
        return fragment instanceof DialogFragment ? (DialogFragment) fragment : null;
    }

    /**
     * Labels keyed by button: negative, positive, neutral. A null label gives no button.
     */
    public static SparseArray<CharSequence> createDialogsButtonsLabelsArray(CharSequence negative,
                                                                            CharSequence positive,
                                                                            CharSequence neutral) {
        // For example, ("Cancel", "Send", null) gives two entries, keyed BUTTON_NEGATIVE and
        // BUTTON_POSITIVE, and no neutral button.
        SparseArray<CharSequence> labels = new SparseArray<>();
        if (negative != null) {
            labels.put(DialogInterface.BUTTON_NEGATIVE, negative);
        }
        if (positive != null) {
            labels.put(DialogInterface.BUTTON_POSITIVE, positive);
        }
        if (neutral != null) {
            labels.put(DialogInterface.BUTTON_NEUTRAL, neutral);
        }
        return labels;
    }

    /**
     * Reads only the three button keys and ignores any other key; the one listener is attached to
     * every button present.
     */
    private static void setButtons(EngageDialog.Builder builder, SparseArray<CharSequence> labels,
                                   DialogInterface.OnClickListener listener) {
        CharSequence negative = labels.get(DialogInterface.BUTTON_NEGATIVE);
        CharSequence positive = labels.get(DialogInterface.BUTTON_POSITIVE);
        CharSequence neutral = labels.get(DialogInterface.BUTTON_NEUTRAL);
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, listener);
        }
    }

    private static FragmentManager getFragmentManager(Activity activity) {
        // The activity must be a FragmentActivity; any other type throws a ClassCastException, and
        // this holds for every method here that reaches the fragment manager.
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }

    // endregion
}
