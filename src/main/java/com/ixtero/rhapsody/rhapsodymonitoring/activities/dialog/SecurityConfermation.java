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
 * Security reminder the user must accept. Agreeing and logging out go to separate callbacks on the
 * host activity.
 */
public class SecurityConfermation extends DialogFragment
{
	public interface SecurityConfermationDialogListener
	{
		public void securityConfermationDialogOnYesClick(DialogFragment dialog);
		public void securityConfermationDialogOnNoClick(DialogFragment dialog);
	}

	private SecurityConfermationDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (SecurityConfermationDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.security_reminder_screen_label))
			   .setMessage(getString(R.string.security_reminder_text))
			   .setPositiveButton(getString(R.string.common_agree), new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   listener.securityConfermationDialogOnYesClick(SecurityConfermation.this);
				   }
			   })
			   .setNegativeButton(getString(R.string.common_logout), new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   listener.securityConfermationDialogOnNoClick(SecurityConfermation.this);
				   }
			   });
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
