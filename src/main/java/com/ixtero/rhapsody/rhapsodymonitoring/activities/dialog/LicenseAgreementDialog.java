package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * This class provides the dialog that asks the user to accept the end user
 * license agreement.
 */
public class LicenseAgreementDialog extends DialogFragment {
    /**
     * Shown as the dialog message as plain text, without HTML parsing.
     */
    private final String eulaText;

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface LicenseAgreementDialogListener {
        /**
         * User has clicked on the "Accept" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void licenseAgreementDialogListenerOnAcceptClick(DialogFragment dialog);

        /**
         * User has clicked on the "Decline" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void licenseAgreementDialogListenerOnDeclineClick(DialogFragment dialog);
    }

    /**
     * Null if the host does not implement the interface. Both buttons call it unchecked.
     */
    private LicenseAgreementDialogListener listener;

    /**
     * The agreement text comes only through this constructor, not through the fragment arguments.
     */
    public LicenseAgreementDialog(String eulaText) {
        this.eulaText = eulaText;
    }

    /**
     * Override the onAttach method of DialogFragment
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LicenseAgreementDialogListener so we can send
            // events to the host
            listener = (LicenseAgreementDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    /**
     * Cancelable is left at its default, so back can close the dialog without either callback
     * firing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Accept is the positive button and Decline the negative one. Each press sends exactly one
        // of the two callbacks.
        builder.setTitle(getString(R.string.end_user_license_agreement_label))
               .setMessage(eulaText)
               .setPositiveButton(getString(R.string.common_accept), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "Accept" button
                       listener.licenseAgreementDialogListenerOnAcceptClick(LicenseAgreementDialog.this);
                   }
               })
               .setNegativeButton(getString(R.string.common_decline), new DialogInterface.OnClickListener() {
                   // Decline only reports the choice. What declining means is left to the host.
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "Decline" button
                       listener.licenseAgreementDialogListenerOnDeclineClick(LicenseAgreementDialog.this);
                   }
               });

        return builder.create();
    }
}
