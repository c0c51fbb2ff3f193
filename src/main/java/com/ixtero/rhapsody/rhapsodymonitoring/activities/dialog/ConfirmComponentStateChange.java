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

import java.util.Locale;

/**
 * This class provides the dialog that is displayed to confirm a component state change.
 */
public class ConfirmComponentStateChange extends DialogFragment {

    /**
     * Key for the action name. It must be non-null because onCreateDialog lower-cases it.
     */
    public static final String ACTION_KEY = "Action";
    public static final String COMPONENT_NAME_KEY = "ComponentName";

    /**
     * Lets the listener read back which action was confirmed, since the Yes callback passes only
     * the dialog.
     */
    public  String getAction() { return getArguments().getString(ACTION_KEY); }

    public interface ConfirmComponentStateChangeDialogListener {
        /**
         * User has clicked on the "Yes" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void confirmComponentStateChangeDialogOnYesClick(DialogFragment dialog);
    }

    /**
     * Set at attach time to the host's current tab activity, not to the host itself, and kept even
     * if the tab changes later. Stays null if the host is not a TabActivity or that tab does not
     * implement the interface.
     */
    private ConfirmComponentStateChangeDialogListener listener;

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
            // Instantiate the ConfirmComponentStateChangeDialogListener so we can send
            // events to the host
            listener = (ConfirmComponentStateChangeDialogListener) ((TabActivity)activity).getCurrentTabFragment();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message takes the action first, lower-cased with the device locale (e.g. "Stop"
        // becomes "stop"), then the component name.
        builder.setTitle(getString(R.string.alert_details_change_component_state_title))
               .setMessage(
                       String.format(getString(R.string.alert_details_change_component_state_title_message),
                                     getArguments().getString(ACTION_KEY).toLowerCase(Locale.getDefault()),
                                     getArguments().getString(COMPONENT_NAME_KEY)))
               .setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "Yes" button
                       listener.confirmComponentStateChangeDialogOnYesClick(ConfirmComponentStateChange.this);
                   }
               }).setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
                   // No only closes the dialog. The listener is never told about it.
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "No" button
                       ConfirmComponentStateChange.this.dismiss();
                   }
               });

        return builder.create();
    }
}
