/*
 * Shows an unable-to-login alert from fixed string resources and forwards the OK press to the host
 * activity through UnableToLoginDialogListener. onAttach gets that listener by casting the
 * activity, and only logs the error if the cast fails.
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

public class UnableToLoginDialog extends DialogFragment
{
	public interface UnableToLoginDialogListener
	{
		public void unableToLoginDialogOnClick(DialogFragment dialog);
	}

	private UnableToLoginDialogListener listener;
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (UnableToLoginDialogListener) activity;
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
		// Takes no arguments, so every instance shows the same title and text.
		builder.setTitle(getString(R.string.exception_unable_to_login_title))
			   .setMessage((getString(R.string.exception_unable_to_login_message)))
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Passes this fragment instance to the host on OK. This is the only button,
					   // so it is the only callback.
					   listener.unableToLoginDialogOnClick(UnableToLoginDialog.this);
				   }
			   });

		return builder.create();
	}
}
