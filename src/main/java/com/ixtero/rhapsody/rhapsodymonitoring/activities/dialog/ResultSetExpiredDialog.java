package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * Offers to refresh or abandon an expired result set. Both choices go to whichever tab is current
 * when the fragment attaches.
 */
public class ResultSetExpiredDialog extends DialogFragment
{
	public interface ResultSetExpiredDialogListener
	{
		public void resultSetExpiredDialogOnRefreshClick(DialogFragment dialog);
		public void resultSetExpiredDialogOnCancelClick(DialogFragment dialog);
	}

	private ResultSetExpiredDialogListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the current tab activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the current tab
			listener = (ResultSetExpiredDialogListener) ((TabActivity)activity).getCurrentTabFragment();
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
		// Refresh is the positive button and cancel the negative one. Each reports to its own
		// callback with this fragment.
		builder.setTitle(R.string.errormessage_expired).setPositiveButton(getString(R.string.common_refresh), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						  listener.resultSetExpiredDialogOnRefreshClick(ResultSetExpiredDialog.this);
					}
				})
				.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						listener.resultSetExpiredDialogOnCancelClick(ResultSetExpiredDialog.this);
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
