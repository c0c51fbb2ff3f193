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
 * This class provides the dialog that is displayed when a host's certificate has changed from one self
 * signed certificate to another self-signed certificate.
 */
public class CertificateSSToNewSSDialog extends DialogFragment {

    /**
     * Bundle key for the host name, which is the first value inserted into the message.
     */
    public static final String HOSTNAME_FOR_NEW_CERTIFICATE = "hostnameForNewCertificate";
    /**
     * Bundle key for the new X509Certificate[] chain. It needs at least one entry, since only the
     * first is read. No previous certificate is passed in; this dialog only reports the View
     * Previous click.
     */
    public static final String CERTIFICATE_CHAIN_FOR_NEW_CERTIFICATE = "certificateChainForNewCertificate";

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface CertificateSSToNewSSDialogClickListener {
        /**
         * User has clicked on the "OK" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateSSToNewSSDialogOnOKClick(DialogFragment dialog);

        /**
         * User has clicked on the "View New Certificate" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateSSToNewSSDialogOnViewNewCertClick(DialogFragment dialog);

        /**
         * User has clicked on the "View Previous Certificate" button.
         *
         * @param dialog
         *            the dialog that received the click.
         */
        public void certificateSSToNewSSDialogOnViewPreviousCertClick(DialogFragment dialog);
    }

    /**
     * Null if the host does not implement the interface. All three buttons call it unchecked.
     */
    private CertificateSSToNewSSDialogClickListener listener;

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
            // Instantiate the CertificateSSToNewSSDialogClickListener so we can send
            // events to the host
            listener = (CertificateSSToNewSSDialogClickListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            System.out.println("Class cast exception, activity does not implement listener" + e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.get returns Object, so the value must be an X509Certificate[]. An empty array
        // fails at certs[0].
        X509Certificate[] certs = (X509Certificate[]) getArguments().get(CERTIFICATE_CHAIN_FOR_NEW_CERTIFICATE);
        String thumbprintSHA1 = CertificateHelper.getSHA1ThumbPrint(certs[0]);
        String commonName = CertificateHelper.getSubjectCommonName(certs[0]);

        String hostname = getArguments().getString(HOSTNAME_FOR_NEW_CERTIFICATE);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format string takes host name, subject common name and SHA-1 thumbprint, in that
        // order.
        builder.setTitle(getString(R.string.certificate_new_title))
               .setMessage(String.format(getString(R.string.certificate_new_message), hostname, commonName,
                                         thumbprintSHA1))
               .setNegativeButton(getString(R.string.certificate_view_previous_certificate), new DialogInterface.OnClickListener() {
                   // Unlike the other certificate dialogs, the negative button here means View
                   // Previous Certificate, not Decline. There is no decline choice, only OK.
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "View Previous Certificate" button
                       listener.certificateSSToNewSSDialogOnViewPreviousCertClick(CertificateSSToNewSSDialog.this);
                   }
               })
               .setNeutralButton(getString(R.string.certificate_view_new_certificate), new DialogInterface.OnClickListener() {
                   // Every button dismisses the dialog after its handler runs, including the two
                   // view buttons.
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "View New Certificate" button
                       listener.certificateSSToNewSSDialogOnViewNewCertClick(CertificateSSToNewSSDialog.this);
                   }
               })
               .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked the "OK" button
                       listener.certificateSSToNewSSDialogOnOKClick(CertificateSSToNewSSDialog.this);
                   }
               });

        return builder.create();
    }
}
