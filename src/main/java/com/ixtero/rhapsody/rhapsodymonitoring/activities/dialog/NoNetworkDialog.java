package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * Callers can check isShowing to avoid stacking a second no-network dialog.
 */
public class NoNetworkDialog extends DialogFragment
{
	public static final String NONETWORK_EXCEPTION_MESSAGE = "Nonetwork_Exception_Message";
	/**
	 * Set when show is called, not when the dialog reaches the screen, since show only commits a
	 * fragment transaction. Cleared however the dialog closes.
	 */
	private boolean showing = false;

	public interface NoNetworkDialogListener
	{
		void noNetworkDialogOnClick(DialogFragment dialog);
	}

	private NoNetworkDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (NoNetworkDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String message = getString(R.string.exception_no_network_message);
		// A message in the arguments replaces the default no-network text.
		if((getArguments() != null) && (getArguments().getString(NONETWORK_EXCEPTION_MESSAGE) != null))
			message = getArguments().getString(NONETWORK_EXCEPTION_MESSAGE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.exception_no_network_title))
			   .setMessage(message)
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Cleared before notifying the host, so the flag already reads false inside
					   // the host's callback.
					   showing = false;
					   listener.noNetworkDialogOnClick(NoNetworkDialog.this);
				   }
			   });

		return builder.create();
	}

	public boolean isShowing()
	{
		return showing ;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		showing = false;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		super.show(manager, tag);

		showing = true;
	}
}
