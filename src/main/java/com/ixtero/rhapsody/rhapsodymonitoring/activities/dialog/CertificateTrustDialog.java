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
 * This class provides the dialog that is displayed when a new certificate is
 * received from the RESTful API that cannot be validated against the trusted
 * certificate store. The user has the option to accept the new certificate, not
 * to accept the new certificate or to view certificate details.
 */
public class CertificateTrustDialog extends DialogFragment {
    /**
     * Bundle key for the host name, which is the first value inserted into the message.
     */
    public static final String HOSTNAME_TO_TRUST = "hostnameToTrust";
    /**
     * Bundle key for the X509Certificate[] chain that could not be validated. It needs at least
     * one entry, since only the first is shown.
     */
    public static final String CERTIFICATE_CHAIN_TO_TRUST = "certificateChainToTrust";

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface CertificateTrustDialogListener {
        /**
         * User touched the dialog's positive button.
         */
        public void certificateTrustDialogOnTrustClick(DialogFragment dialog);

        /**
         * User touched the dialog's negative button.
         */
        public void certificateTrustDialogOnDonotTrustClick(DialogFragment dialog);

        /**
         * User touched the view certificate button.
         */
        public void certificateTrustDialogOnViewCertificateClick(DialogFragment dialog);
    }

    /**
     * Null if the host does not implement the interface. All three buttons call it unchecked, so
     * the host must implement it.
     */
    private CertificateTrustDialogListener listener;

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
            // Instantiate the CertificateTrustDialogListener so we can send
            // events to the host
            listener = (CertificateTrustDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            System.out.println("Class cast exception, activity does not implement listener" + e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.get returns Object. The value must be an X509Certificate[] or this cast throws.
        X509Certificate[] certs = (X509Certificate[]) getArguments().get(CERTIFICATE_CHAIN_TO_TRUST);
        // Only the first certificate of the chain is summarised; the rest of the chain is not
        // shown here.
        String thumbprintSHA1 = CertificateHelper.getSHA1ThumbPrint(certs[0]);
        String commonName = CertificateHelper.getSubjectCommonName(certs[0]);

        String hostname = getArguments().getString(HOSTNAME_TO_TRUST);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format string takes host name, subject common name and SHA-1 thumbprint, in that
        // order.
        builder.setTitle(getString(R.string.certificate_not_trusted_title))
                .setMessage(String.format(getString(R.string.certificate_not_trusted), hostname, commonName,
                                          thumbprintSHA1))
                .setPositiveButton(getString(R.string.certificate_accept), new DialogInterface.OnClickListener() {
                    // Positive maps to the trust callback and negative to the do-not-trust
                    // callback, matching the interface's wording.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the "Accept" button
                        listener.certificateTrustDialogOnTrustClick(CertificateTrustDialog.this);
                    }
                })
                .setNeutralButton(getString(R.string.certificate_view_certificate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the "View Certificate" button
                        listener.certificateTrustDialogOnViewCertificateClick(CertificateTrustDialog.this);
                    }
                })
                .setNegativeButton(getString(R.string.certificate_decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the "Decline" button
                        listener.certificateTrustDialogOnDonotTrustClick(CertificateTrustDialog.this);
                    }
                });

        return builder.create();
    }
}
