/*
 * Wraps an EditText in an AlertDialog. The title and current text sit in the arguments, and OK
 * writes the entered text back there before telling the listener, so a reopened or recreated
 * dialog shows the last confirmed text.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Edits a text in a dialog; OK hands the text to the listener. The listener is not saved: after a
 * recreation the screen sets it again with {@link #setValueChangeListener}.
 */
public class EditTextFragmentDialog extends DialogFragment {

    private static final String ARG_TITLE = "EditTextFragmentDialog.ARG_TITLE";
    private static final String ARG_TEXT = "EditTextFragmentDialog.ARG_TEXT";

    public interface EditTextFragmentDialogListener {
        void onFinishEditTextFragmentDialog(String inputText);
    }

    private EditTextFragmentDialogListener listener;

    public static EditTextFragmentDialog newInstance(@StringRes int title, String text, EditTextFragmentDialogListener listener) {
        EditTextFragmentDialog fragment = new EditTextFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        // Set on the instance only, so it is lost when the system recreates the fragment.
        fragment.listener = listener;
        return fragment;
    }

    /** The text shown the next time the dialog opens. */
    public void setInputText(String text) {
        // Needs arguments, which only instances made by newInstance have.
        getArguments().putString(ARG_TEXT, text);
    }

    public void setValueChangeListener(EditTextFragmentDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // The editor starts from the stored text each time the dialog is built.
        editText.setText(getArguments().getString(ARG_TEXT));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString();
                        // Stored even when no listener is set.
                        getArguments().putString(ARG_TEXT, text);
                        if (listener != null) {
                            listener.onFinishEditTextFragmentDialog(text);
                        }
                    }
                })
                .create();
    }
}
