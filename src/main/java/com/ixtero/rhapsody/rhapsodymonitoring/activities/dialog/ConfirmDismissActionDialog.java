package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * This class provides the dialog that is displayed to confirm a dismiss action.
 */
public class ConfirmDismissActionDialog extends DialogFragment {

    /**
     * Implemented by the current tab activity of a TabActivity host, not by the host itself.
     */
    public interface ConfirmDismissActionDialogListener {
        /**
         * User has clicked on the "Yes" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void confirmDismissActionOnYesClick(DialogFragment dialog);
    }

    /**
     * Resolved once at attach time. Stays null if the host is not a TabActivity or its current tab
     * does not implement the interface, and the Yes handler calls it unchecked.
     */
    private ConfirmDismissActionDialogListener listener;

    /**
     * Override the onAttach method of DialogFragment
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the current tab activity implements the callback interface
        try {
            // Instantiate the ConfirmDismissActionDialogListener so we can send
            // events to the host
            listener = (ConfirmDismissActionDialogListener) ((TabActivity)activity).getCurrentTabFragment();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    /**
     * Reads no arguments. Title and message are fixed resources.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert_detail_dismiss_alert))
               .setMessage(getString(R.string.alert_detail_dismiss_alert_message))
               .setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "Yes" button
                       listener.confirmDismissActionOnYesClick(ConfirmDismissActionDialog.this);
                   }
               }).setNeutralButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
                   // No sits on the neutral button here and only closes the dialog. The listener
                   // hears only about Yes.
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "No" button
                       ConfirmDismissActionDialog.this.dismiss();
                   }
               });

        return builder.create();
    }
}
