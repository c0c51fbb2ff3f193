/*
 * Shows a server error alert whose title and message come from the arguments bundle, and forwards
 * the OK press to the host activity through ServerErrorDialogListener. onAttach gets that listener
 * by casting the activity. The title falls back to a string resource, but the message has no
 * fallback.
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

public class ServerErrorDialog extends DialogFragment
{
	/**
	 * Arguments keys. Both are read as strings in onCreateDialog.
	 */
	public static final String SERVER_ERROR_TITLE = "serverErrorTitle";
	public static final String SERVER_ERROR_MESSAGE = "serverErrorMessage";

	public interface ServerErrorDialogListener
	{
		void serverErrorDialogOnClick(DialogFragment dialog);
	}

	private ServerErrorDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (ServerErrorDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getString(R.string.exception_server_error_title);

		if ((getArguments() != null) && (getArguments().getString(SERVER_ERROR_TITLE) != null))
			title = getArguments().getString(SERVER_ERROR_TITLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The message is read directly from the arguments. This call needs the arguments bundle to
		// be set before the dialog is shown.
		builder.setTitle(title)
			   .setMessage(getArguments().getString(SERVER_ERROR_MESSAGE))
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Passes this fragment instance to the host when OK is pressed. This is the
					   // only button, so it is the only callback.
					   listener.serverErrorDialogOnClick(ServerErrorDialog.this);
				   }
			   });

		return builder.create();
	}
}
