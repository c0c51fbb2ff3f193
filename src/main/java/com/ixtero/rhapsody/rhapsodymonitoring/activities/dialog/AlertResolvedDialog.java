/*
 * A dialog fragment that tells the user the viewed alert is resolved. Its only button sends the
 * host TabActivity to the alert list tab. The showing flag is raised in show and lowered by OK,
 * and isShowingDialog exposes it to callers that would otherwise show the dialog again.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

/**
 * Tells the user that the alert on the details page has left the engine's active list. OK takes
 * the user back to the alert list.
 */
public class AlertResolvedDialog extends DialogFragment
{
	/**
	 * Set when show is called and cleared by OK, so a refresh does not stack a second dialog.
	 */
	private boolean showing = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The host must be a TabActivity, because the OK handler casts getActivity to it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.alert_details_alert_resolved_title))
			   .setMessage(getString(R.string.alert_details_alert_resolved_message))
			   .setNeutralButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   // Lowered before switching tabs, so a later resolution on the details page
					   // can show the dialog again.
					   showing = false;
					   ((TabActivity) getActivity()).goToTab(TabActivity.TAB_ALERTS);
				   }
			   });
		return builder.create();
	}

	public boolean isShowingDialog()
	{
		return showing;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		super.show(manager, tag);
		// Raised after super.show returns; the flag is read only through isShowingDialog.
		showing = true;
	}
}
