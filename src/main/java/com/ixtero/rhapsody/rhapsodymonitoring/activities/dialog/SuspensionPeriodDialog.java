/*
 * Lets the user pick a suspension duration from a single-choice list and hands the chosen number
 * to the fragment in the current tab. onAttach finds that listener through
 * TabActivity.getCurrentTabFragment, so the host must be a TabActivity whose current tab
 * implements SuspensionPeriodDialogListener. Each tap on the list stores a value in
 * suspendDuration. The confirm button reports the last stored value, and cancel only closes the
 * dialog.
 */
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

public class SuspensionPeriodDialog extends DialogFragment
{
	public interface SuspensionPeriodDialogListener
	{
		void suspensionPeriodDialogOnYesClick(int duration);
	}

	private SuspensionPeriodDialogListener listener;
	/**
	 * Starts at 1 to match option 0, which setSingleChoiceItems marks as checked. Confirming
	 * without tapping therefore reports 1.
	 */
	private int suspendDuration = 1;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the current tab activity implements the callback interface
		try
		{
			// Instantiate the listener so we can send events to the current tab
			listener = (SuspensionPeriodDialogListener) ((TabActivity)activity).getCurrentTabFragment();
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
		// The order of the options array must line up with the switch below, because the tap
		// handler receives only the index.
		builder.setTitle(R.string.alert_details_pick_duration)
			.setSingleChoiceItems(R.array.suspend_duration_options, 0, new DialogInterface.OnClickListener()
			{
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                  // Map the selected option index to its suspension duration
                  switch (which)
                  {
                      // Example: tapping index 4 sets suspendDuration to 30. Indices 0 through 12
                      // map to increasing values from 1 up to 4320.
                      case 0:
                          suspendDuration = 1;
                          break;
                      case 1:
                          suspendDuration = 5;
                          break;
                      case 2:
                          suspendDuration = 10;
                          break;
	                  case 3:
		                  suspendDuration = 15;
		                  break;
	                  case 4:
		                  suspendDuration = 30;
		                  break;
	                  case 5:
		                  suspendDuration = 60;
		                  break;
	                  case 6:
		                  suspendDuration = 120;
		                  break;
	                  case 7:
		                  suspendDuration = 240;
		                  break;
	                  case 8:
		                  suspendDuration = 480;
		                  break;
	                  case 9:
		                  suspendDuration = 720;
		                  break;
	                  case 10:
		                  suspendDuration = 1440;
		                  break;
	                  case 11:
		                  suspendDuration = 2880;
		                  break;
	                  case 12:
		                  suspendDuration = 4320;
		                  break;
                      // An index above 12 keeps the previously stored value instead of resetting
                      // it.
                      default:
                          break;
                  }
              }
         })
			.setPositiveButton(getString(R.string.alert_details_dismiss_confirm), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Sends the stored duration, not the checked index, to the tab fragment.
					listener.suspensionPeriodDialogOnYesClick(suspendDuration);
				}
			})
			.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Closes the dialog without calling the listener, so the tab gets no callback
					// on cancel.
					dismiss();
				}
			});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
