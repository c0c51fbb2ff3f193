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
 * Fixed timeout notice. OK reports back to the host activity, which must implement
 * TimoutDialogListener.
 */
public class TimeoutDialog extends DialogFragment
{
	public interface TimoutDialogListener
	{
		void timeoutDialogOnClick(DialogFragment dialog);
	}

	private TimoutDialogListener listener;
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (TimoutDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Text comes only from resources, and any arguments are ignored.
		builder.setTitle(getString(R.string.exception_timeout_title))
			   .setMessage((getString(R.string.exception_timeout_message)))
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // The fragment itself is passed so the host can tell which dialog closed.
					   listener.timeoutDialogOnClick(TimeoutDialog.this);
				   }
			   });

		return builder.create();
	}
}
