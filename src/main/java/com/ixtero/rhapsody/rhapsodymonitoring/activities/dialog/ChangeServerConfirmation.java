/*
 * A two-button confirmation dialog: OK and Cancel each call their own method on the host activity,
 * which carries out or drops the server change. onAttach takes the host as the listener before
 * onCreateDialog builds the buttons. The host activity must implement
 * ChangeServerConfirmationDialogListener. The dialog itself changes no setting.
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
 * Asks the user to confirm changing to the engine that a launch link names. Confirming and
 * cancelling go to separate callbacks on the host activity.
 */
public class ChangeServerConfirmation extends DialogFragment
{
	/**
	 * Each method gets the dialog fragment, so the host can dismiss it after acting.
	 */
	public interface ChangeServerConfirmationDialogListener
	{
		public void changeServerConfirmationDialogOnOkClick(DialogFragment dialog);
		public void changeServerConfirmationDialogOnCancelClick(DialogFragment dialog);
	}

	/**
	 * Stays null when the host does not implement the interface, because onAttach only logs the
	 * failed cast.
	 */
	private ChangeServerConfirmationDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// The cast is checked when the fragment attaches, before any click can arrive.
			listener = (ChangeServerConfirmationDialogListener) activity;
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
		builder.setTitle(getString(R.string.change_server_label))
			   .setMessage(getString(R.string.change_server_text))
			   .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Positive button: the host does the change.
					   listener.changeServerConfirmationDialogOnOkClick(ChangeServerConfirmation.this);
				   }
			   })
			   .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Negative button: a separate callback, so the host can handle a refusal,
					   // not only a dismissal.
					   listener.changeServerConfirmationDialogOnCancelClick(ChangeServerConfirmation.this);
				   }
			   });
		return builder.create();
	}
}
