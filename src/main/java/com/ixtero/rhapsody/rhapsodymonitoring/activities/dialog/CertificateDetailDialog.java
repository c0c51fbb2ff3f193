package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * This class provides a dialog that displays the details for a certificate.
 */
public class CertificateDetailDialog extends DialogFragment {
    /**
     * Bundle key for the certificate text. The value is HTML markup, and onCreateDialog reads it
     * without a check, so it must be present.
     */
    public static final String CERTIFICATE_DETAIL_MESSAGE = "certificateDetailMessage";

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface CertificateDetailDialogListener {
        public void certificateDetailDialogOnDeleteClick(DialogFragment dialogFragment);
    }

    /**
     * Stays null if the host activity does not implement the interface. The Delete handler calls
     * it unchecked, so hosts must implement it.
     */
    private CertificateDetailDialogListener listener;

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
            // Instantiate the CertificateDetailDialogListener so we can send
            // events to the host
            listener = (CertificateDetailDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog supplies its own container once setView
        // is called.
        View certificateDetailView = dialogInflater.inflate(R.layout.activity_certificate_details, null);
        TextView textField = (TextView) certificateDetailView.findViewById(R.id.certificate_detail);
        // Lets long certificate details scroll inside the TextView.
        textField.setMovementMethod(new ScrollingMovementMethod());
        // The text is parsed as HTML, so any markup in it is rendered rather than shown literally.
        textField.setText(Html.fromHtml(getArguments().getString(CertificateDetailDialog.CERTIFICATE_DETAIL_MESSAGE)));

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder certificateDetailBuilder = new AlertDialog.Builder(getActivity());
        certificateDetailBuilder.setView(certificateDetailView);
        certificateDetailBuilder.setTitle(getString(R.string.certificate_details_title))
                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //User closed the dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.common_delete), new DialogInterface.OnClickListener() {
                    // Delete only notifies the host. Removing the certificate is left to the
                    // listener.
                    public void onClick(DialogInterface dialog, int id) {
                        //User clicked the "Delete" button
                        listener.certificateDetailDialogOnDeleteClick(CertificateDetailDialog.this);
                    }
                });
        return certificateDetailBuilder.create();
    }
}
