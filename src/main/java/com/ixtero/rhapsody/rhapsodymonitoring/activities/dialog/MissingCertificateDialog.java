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
 * This class provides the dialog that is displayed when the certificate for a
 * host cannot be found.
 */
public class MissingCertificateDialog extends DialogFragment {
    /*-------------------------------------------------------------------------
     * Public Classes
     *------------------------------------------------------------------------*/
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface NoCertificateDialogListener {
        /**
         * User has clicked on any button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateDialogOnClick(DialogFragment dialog);
    }

    /*-------------------------------------------------------------------------
     * Private Members
     *------------------------------------------------------------------------*/
    /** The listener for the dialog. */
    private NoCertificateDialogListener listener;

    /*-------------------------------------------------------------------------
     * Overridden DialogFragment Methods
     *------------------------------------------------------------------------*/
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        // If the host does not implement NoCertificateDialogListener, listener stays null. The OK
        // handler calls it unchecked, so the host must implement it.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoCertificateDialogListener so we can send
            // events to the host
            listener = (NoCertificateDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads no arguments. Title and message are fixed resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The single button is neutral, and its "OK" label is a literal rather than a string
        // resource, so it stays the same in every locale.
        builder.setTitle(getString(R.string.exception_certificate_title))
                .setMessage(getString(R.string.exception_certificate_message))
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    // The interface has one callback for any button. With only this button, it
                    // always means OK.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the "OK" button. Notify the host.
                        listener.certificateDialogOnClick(MissingCertificateDialog.this);
                    }
                });

        // Cancelable is left at its default, so back can close the dialog without the callback
        // firing.
        return builder.create();
    }
}
