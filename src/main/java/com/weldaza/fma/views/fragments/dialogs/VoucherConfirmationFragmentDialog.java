/*
 * Shows a redeem confirmation built from a title resource, an entity and a perk. newInstance packs
 * these into the fragment arguments and keeps the listener on the instance. onCreateDialog later
 * reads the arguments back and formats the perk's title and points and the entity's balance into
 * the message.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.R;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.DialogHelper;

/**
 * Asks the member to confirm redeeming points for a perk: the perk, its points and the member's
 * balance. The listener gets the positive (redeem) or negative button; it is not saved, so after
 * a recreation the dialog only closes.
 */
public class VoucherConfirmationFragmentDialog extends DialogFragment {

    private static final String ARG_TITLE = "VoucherConfirmationFragmentDialog.ARG_TITLE";
    private static final String ARG_ENTITY = "VoucherConfirmationFragmentDialog.ARG_ENTITY";
    private static final String ARG_PERK = "VoucherConfirmationFragmentDialog.ARG_PERK";

    private DialogInterface.OnClickListener listener;

    /**
     * The dialog must be made here. onCreateDialog reads all three arguments and casts the two
     * serialized objects back without checks, so a dialog built any other way has nothing to read.
     */
    public static DialogFragment newInstance(int titleRes, PKVEntity entity, Perk perk,
                                             DialogInterface.OnClickListener listener) {
        VoucherConfirmationFragmentDialog dialog = new VoucherConfirmationFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putSerializable(ARG_ENTITY, entity);
        args.putSerializable(ARG_PERK, perk);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PKVEntity entity = (PKVEntity) getArguments().getSerializable(ARG_ENTITY);
        Perk perk = (Perk) getArguments().getSerializable(ARG_PERK);
        // Points and balance are turned into strings first, so the message resource gets three
        // text arguments in the order title, points, balance.
        String message = getString(R.string.pkv_voucher_confirm_message, perk.getTitle(),
                String.valueOf(perk.getPoints()), String.valueOf(entity.getBalance()));
        // The same listener is passed for both buttons, so it has to tell redeem from cancel by
        // the button it is handed.
        return DialogHelper.getDialogBuilder(getActivity())
                .setType(EngageDialog.EngageDialogType.INFO_DIALOG)
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(message)
                .setPositiveButton(R.string.pkv_redeem, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
