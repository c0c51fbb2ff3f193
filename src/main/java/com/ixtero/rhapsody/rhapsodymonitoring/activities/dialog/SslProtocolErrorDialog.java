/*
 * Shows a fixed alert whose title and message come from the incorrect-port string resources, and
 * passes the OK press to the host activity. onAttach stores the activity as
 * SslProtocolErrorListener. If the cast fails, it only logs the error, and the dialog is still
 * built.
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

public class SslProtocolErrorDialog extends DialogFragment
{
	public interface SslProtocolErrorListener
	{
		void sslProtocolErrorOnClick(DialogFragment dialog);
	}

	private SslProtocolErrorListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (SslProtocolErrorListener) activity;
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
		builder.setTitle(getString(R.string.exception_incorrect_port_title))
			   .setMessage((getString(R.string.exception_incorrect_port_message)))
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Gives the host this fragment, not the underlying dialog or the button
					   // index, so the callback can refer to the fragment itself.
					   listener.sslProtocolErrorOnClick(SslProtocolErrorDialog.this);
				   }
			   });

		return builder.create();
	}
}
