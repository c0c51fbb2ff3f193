/*
 * Shows an alert about missing access rights and reports the OK press to the host activity, which
 * onAttach casts to NoAccessRightsDialogListener. Callers add rights with setRight before showing.
 * onCreateDialog reads that list and an optional arguments message to choose the title and text,
 * and dismiss empties the list again.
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

import java.util.ArrayList;
import java.util.List;

public class NoAccessRightsDialog extends DialogFragment
{
	/**
	 * Arguments key for a string that replaces the default message. A missing bundle, missing key
	 * or null value keeps the default.
	 */
	public static final String	NOACCESSRIGHTS_EXCEPTION_MESSAGE = "Noaccessrights_Exception_Message";
	
	public enum AccessRight
	{
		VIEW_ALERTS,
		CHANGE_ALERTS,
		ERRORQUEUECOUNT,
		ERRORQUEUELIST,
		LOGIN,
		SET_COMPONENT_STATE
	}

	private NoAccessRightsDialogListener listener;
	/**
	 * Filled by setRight in call order, and duplicates are kept. Adding CHANGE_ALERTS twice gives
	 * a size of 2, so the general title is used.
	 */
	private final List<AccessRight> rights = new ArrayList<>();

	public List<AccessRight> getRights()
	{
		return rights;
	}

	public void setRight(AccessRight right)
	{
		rights.add(right);
	}

	public void clearRights()
	{
		rights.clear();
	}

	public interface NoAccessRightsDialogListener
	{
		public void accessRightsDialogOnClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the host
			listener = (NoAccessRightsDialogListener) activity;
		} catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, log the error
			AppLog.e("Class cast exception, activity does not implement listener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// These are the general-case defaults. The checks below replace both values, even an
		// argument message, when exactly one right is listed. Example: [SET_COMPONENT_STATE] gives
		// the no-rights title and the components message, while [SET_COMPONENT_STATE, LOGIN] keeps
		// the partial-rights title.
		int titleId = R.string.exception_partial_rights_title;
		String message = getString(R.string.exception_no_rights_message);

		if((getArguments() != null) && (getArguments().getString(NOACCESSRIGHTS_EXCEPTION_MESSAGE)!= null))
			message = getArguments().getString(NOACCESSRIGHTS_EXCEPTION_MESSAGE);

		// A single missing right gets its own title and message
		if(rights.size() == 1 && rights.get(0) == AccessRight.CHANGE_ALERTS)
		{
			titleId = R.string.exception_no_rights_title;
			message = getString(R.string.exception_no_dismiss_rights_message);
		}
		else if(rights.size() == 1 && rights.get(0) == AccessRight.SET_COMPONENT_STATE)
		{
			titleId = R.string.exception_no_rights_title;
			message = getString(R.string.exception_no_components_rights_message);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(titleId))
			   .setMessage(message)
			   .setNeutralButton("OK", new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   listener.accessRightsDialogOnClick(NoAccessRightsDialog.this);
				   }
			   });

		return builder.create();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		// Runs after the framework dismissal, so the next show of this instance starts with an
		// empty list.
		clearRights();
	}
}
