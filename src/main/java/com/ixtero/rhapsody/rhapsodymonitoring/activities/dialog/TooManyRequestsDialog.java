/*
 * Shows a fixed too-many-requests alert built from string resources and forwards the OK press to
 * the host activity. onAttach takes the host as TooManyRequestsDialogListener. If the cast fails,
 * the error is logged and the dialog is still built.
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

public class TooManyRequestsDialog extends DialogFragment
{
	public interface TooManyRequestsDialogListener
	{
		public void tooManyRequestsDialogOnClick(DialogFragment dialog);
	}

	private TooManyRequestsDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (TooManyRequestsDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Title and message are both fixed resources, and this dialog reads no arguments.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.exception_too_many_request_title))
			   .setMessage((getString(R.string.exception_too_many_request_message)))
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Passes this fragment instance to the host on OK. No other button is
					   // offered, so this is the only callback.
					   listener.tooManyRequestsDialogOnClick(TooManyRequestsDialog.this);
				   }
			   });

		return builder.create();
	}
}
