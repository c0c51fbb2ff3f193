package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

/**
 * This class provides the dialog that is displayed when a host's certificate
 * has changed from a self-signed certificate to one that is signed by a well
 * known CA.
 */
public class CertificateSSToCADialog extends DialogFragment {
	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface CertificateSSToCADialogListener {
		/**
		 * User has clicked on the "Accept" button.
		 *
		 * @param dialog
		 *            the dialog that received the click.
		 */
		public void certificateSSToCADialogOnAcceptClick(DialogFragment dialog);

		/**
		 * User has clicked on the "Decline" button.
		 *
		 * @param dialog
		 *            the dialog that received the click.
		 */
		public void certificateSSToCADialogOnDeclineClick(DialogFragment dialog);

		/**
		 * User has clicked on the "View Previous Certificate" button.
		 *
		 * @param dialog
		 *            the dialog that received the click.
		 */
		public void certificateSSToCADialogOnViewPreviousCertClick(DialogFragment dialog);
	}

	/**
	 * Null if the host does not implement the interface. All three buttons call it unchecked, so a
	 * host must implement it.
	 */
	private CertificateSSToCADialogListener listener;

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
			// Instantiate the CertificateSSToCADialogListener so we can send
			// events to the host
			listener = (CertificateSSToCADialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log it
			System.out.println("Class cast exception, activity does not implement listener" + e);
		}
	}

	/**
	 * Reads no arguments. Title and message are fixed resources, so the caller supplies nothing.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Button roles are positive for Accept, neutral for View Previous Certificate and negative
		// for Decline. The host tells them apart only by which listener method fires.
		builder.setTitle(getString(R.string.certificate_update_title))
				.setMessage(getString(R.string.certificate_update_to_CA_message))
				.setPositiveButton(getString(R.string.common_accept), new DialogInterface.OnClickListener() {
					// Each handler only reports the choice. The builder's buttons dismiss the
					// dialog after the handler returns.
					public void onClick(DialogInterface dialog, int id) {
						// User clicked the "Accept" button
						listener.certificateSSToCADialogOnAcceptClick(CertificateSSToCADialog.this);
					}
				})
				.setNeutralButton(getString(R.string.certificate_view_previous_certificate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked the "View Previous Certificate" button
						listener.certificateSSToCADialogOnViewPreviousCertClick(CertificateSSToCADialog.this);
					}
				})
				.setNegativeButton(getString(R.string.common_decline), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked the "Decline" button
						listener.certificateSSToCADialogOnDeclineClick(CertificateSSToCADialog.this);
					}
				});

		return builder.create();
	}
}
