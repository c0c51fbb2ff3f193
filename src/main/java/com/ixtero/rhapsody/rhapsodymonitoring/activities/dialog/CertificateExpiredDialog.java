package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;

import java.security.cert.X509Certificate;

/**
 * This class provides the dialog that is displayed when the certificate for a
 * host has expired.
 */
public class CertificateExpiredDialog extends DialogFragment {

    /**
     * Bundle key for the host name, which is the first value inserted into the expiry message.
     */
    public static final String HOSTNAME_FOR_SHOWING_EXPIRY = "hostNameForShowingExpiry";
    /**
     * Bundle key for an X509Certificate[] chain. It must hold at least one certificate, since only
     * the first entry is read.
     */
    public static final String CERTIFICATE_FOR_SHOWING_EXPIRY = "certificateForShowingExpiry";

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface CertificateExpiredDialogListener {
        /**
         * User has clicked on the "Ok" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateExpiredDialogOnOkClick(DialogFragment dialog);

        /**
         * User has clicked on the "View Certificate" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateExpiredDialogOnViewCertificateClick(DialogFragment dialog);
    }

    /**
     * Null if the host does not implement the interface. Both button handlers call it unchecked.
     */
    private CertificateExpiredDialogListener listener;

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
            // Instantiate the CertificateExpiredDialogListener so we can send
            // events to the host
            listener = (CertificateExpiredDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            System.out.println("Class cast exception, activity does not implement listener" + e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.get returns Object, so the stored value must really be an X509Certificate[]. Any
        // other type throws ClassCastException here.
        X509Certificate[] certs = (X509Certificate[]) getArguments().get(CERTIFICATE_FOR_SHOWING_EXPIRY);
        String thumbprintSHA1 = CertificateHelper.getSHA1ThumbPrint(certs[0]);
        String commonName = CertificateHelper.getSubjectCommonName(certs[0]);

        String hostname = getArguments().getString(HOSTNAME_FOR_SHOWING_EXPIRY);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format string takes three arguments in this order: host name, subject common name,
        // SHA-1 thumbprint.
        builder.setTitle(getString(R.string.certificate_expired_title))
                .setMessage(String.format(getString(R.string.certificate_expired_message), hostname, commonName,
                        thumbprintSHA1))
                .setNeutralButton(getString(R.string.certificate_view_certificate), new DialogInterface.OnClickListener() {
                    // The neutral button is the one that opens the certificate. OK is the positive
                    // button.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the "View Certificate" button
                        listener.certificateExpiredDialogOnViewCertificateClick(CertificateExpiredDialog.this);
                    }
                });
        builder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked the "Ok" button
                listener.certificateExpiredDialogOnOkClick(CertificateExpiredDialog.this);
            }
        });

        return builder.create();
    }
}
