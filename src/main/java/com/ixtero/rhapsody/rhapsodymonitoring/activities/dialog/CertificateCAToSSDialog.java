/*
 * A one-button dialog about a host certificate that changed from CA-signed to self-signed. The OK
 * click is passed to the host activity, which decides what happens next. onAttach takes the host
 * as the listener before onCreateDialog runs. The host activity must implement
 * CertificateCAToSSDialogClickListener.
 */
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
 * This class provides the dialog that is displayed when a host's certificate
 * has changed from one that is signed by a well known CA to a self-signed
 * certificate. The user can only acknowledge it.
 */
public class CertificateCAToSSDialog extends DialogFragment {

	public interface CertificateCAToSSDialogClickListener {
		/**
		 * User has clicked on the "OK" button.
		 *
		 * @param dialog
		 *            the dialog that received the click.
		 */
		public void certificateCAToSSDialogOnOKClick(DialogFragment dialog);
	}

	/**
	 * Stays null when the host does not implement the interface, because onAttach only logs the
	 * failed cast.
	 */
	private CertificateCAToSSDialogClickListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// The cast is checked when the fragment attaches, before any button can be clicked.
			listener = (CertificateCAToSSDialogClickListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.certificate_update_title))
				.setMessage(getString(R.string.certificate_update_to_selfsigned_message))
				.setNeutralButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Passes this fragment so the host can tell which dialog was clicked and
						// dismiss it.
						listener.certificateCAToSSDialogOnOKClick(CertificateCAToSSDialog.this);
					}
				});
		return builder.create();
	}
}
