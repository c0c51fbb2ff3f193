/*
 * Base screen for the app's activities that shares session, network and error handling among them.
 * onStart registers it with the data service as a common, alert and error-queue listener and
 * onStop unregisters it, so those callbacks reach the visible subclass. A background thread
 * started in onResume checks every 30 seconds whether the last user interaction is older than the
 * inactivity period read from preferences, and logs out if so; onUserInteraction resets that time.
 * Failure callbacks show non-cancelable dialogs that exist only after setupDialogs runs, and a
 * LOGOUT_ACTION broadcast finishes the activity.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CommonDialogListeners;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog.AccessRight;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoNetworkDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ServerErrorDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.TimeoutDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.TooManyRequestsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.UnauthorisedDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbstractActivity extends FragmentActivity implements
		CommonDialogListeners, CommonListener, AlertListener,
		ErrorQueueListener, OnSharedPreferenceChangeListener {

	/**
	 * When broadcast, this action makes each subclass instance still registered, from onCreate to
	 * onDestroy, call finish through the receiver set up in onCreate.
	 */
	public static final String LOGOUT_ACTION = "com.ixtero.rhapsody.ACTION_LOGOUT";
	private NoAccessRightsDialog noAccessRightsDialog;
	private UnauthorisedDialog unauthorisedDialog;
	private ServerErrorDialog serverDialog;
	private TooManyRequestsDialog tooManyRequestsDialog;
	private NoNetworkDialog noNetworkDialog;
	private TimeoutDialog timeoutDialog;
	/**
	 * This and the four flags below record that a dialog has already been shown, so repeated
	 * callbacks do not show it again until markDialogsAsUnshown clears them in the next onStart.
	 */
	public boolean noAccessRightsDialogShown = false;
	private boolean unauthorisedDialogShown = false;
	private boolean tooManyRequestsDialogShown = false;
	private boolean timeoutDialogShown = false;
	private boolean serverDialogShown = false;
	private ActivityUtils utils;
	private DataService dataService;
	private BroadcastReceiver broadcastReciever;
	/**
	 * Written on the UI thread by onUserInteraction and read by the timeout thread, so it is
	 * volatile to keep the latest value visible across threads.
	 */
	private volatile Date lastUserActivity;
	private Runnable checkTimeoutRunnable;
	private Thread timeoutThread;
	/**
	 * Inactivity limit in milliseconds, since the timeout loop subtracts it from the current time
	 * in milliseconds; reread whenever a shared preference changes.
	 */
	private int timeoutPeriod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataService = DataServiceImpl.getInstance(this);
		utils = new ActivityUtils();
		Calendar cal = Calendar.getInstance();
		// Starts the inactivity clock at creation so the timeout loop has a date to compare before
		// any user interaction.
		this.lastUserActivity = cal.getTime();
		this.timeoutPeriod = DataServiceUtils
				.parseInactivitySetting(getApplicationContext());
		// Only the runnable is built here; onResume wraps it in a new thread whenever the field is
		// null.
		checkTimeoutRunnable = createRunnable();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(LOGOUT_ACTION);
		broadcastReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so a logout broadcast also
		// finishes activities that are stopped but not destroyed.
		registerReceiver(broadcastReciever, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs before listener registration so each start can show each flagged dialog once more.
		markDialogsAsUnshown();
		dataService.registerCommonListener(this);
		dataService.getAlertDataService().registerAlertListener(this);
		dataService.getErrorQueueDataService().registerErrorQueueListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The interrupt wakes the loop from its sleep and ends it; nulling the field lets the next
		// onResume start a fresh thread.
		timeoutThread.interrupt();
		timeoutThread = null;
		dataService.unregisterCommonListener(this);
		dataService.getAlertDataService().unregisterAlertListener(this);
		dataService.getErrorQueueDataService().unregisterErrorQueueListener(
				this);
		// For analytics
		AppGoogleAnalytics.activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A session that is no longer logged in on return runs the data service logout.
		if (!dataService.getLoginDataService().isLoggedIn()) {
			dataService.logout();
		}
		// The null check keeps at most one timeout thread per start-to-stop span, since onStop
		// nulls the field.
		if (timeoutThread == null) {
			timeoutThread = new Thread(checkTimeoutRunnable);
			timeoutThread.start();
		}
		// Closes a stale no-network dialog once connectivity is back, or reports the loss through
		// the same path as the data service callback.
		if (utils.isConnected(getApplicationContext())) {
			closeNoNetworkDialog();
		} else {
			noInternetConnection();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored
		// here.
		try {
			unregisterReceiver(broadcastReciever);
		} catch (Exception e) {
			// Nothing to do.
		}
	}

	public abstract void updatePageData();

	public abstract void updateLastUpdatedTime();

	private Runnable createRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				boolean toContinue = true;
				// Example: with timeoutPeriod 600000 and the time now 12:00:00, date is 11:50:00;
				// a last interaction at 11:49:00 is before it, so logout runs once and the loop
				// ends after its next sleep.
				while (toContinue) {
					Calendar cal = Calendar.getInstance();
					long time = cal.getTimeInMillis() - timeoutPeriod;
					Date date = new Date(time);
					if (lastUserActivity.before(date)) {
						// We've timed out and should log out
						AppGoogleAnalytics.sendEvent("UserSession",
								"Timeout due to inactivity", null, null);
						toContinue = false;
						dataService.logout();
					}
					// Wait 30 seconds and try again
					try {
						// The sleep still runs after a logout, so the thread can live up to 30
						// more seconds; an interrupt from onStop ends it at once.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						toContinue = false;
					}
				}
			}
		};
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key event resets the inactivity clock read by the timeout thread.
		lastUserActivity = new Date();
	}

	// On preferences updated

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key change rereads the setting; the running loop reads the field on each pass, so
		// the new period applies from the next check.
		this.timeoutPeriod = DataServiceUtils
				.parseInactivitySetting(getApplicationContext());
	}

	@Override
	public void alertsUpdated(AlertData alerts) {
	}

	@Override
	public void noInternetConnection() {
		// Fragment transactions and view updates must run on the UI thread, so the dialog and the
		// time update are posted there.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noNetworkConnectionDialog(getApplicationContext());
				updateLastUpdatedTime();
			}
		});
	}

	// Dialog methods

	public void setupDialogs() {
		// Each show method needs its dialog built here first; setCancelable(false) means back
		// presses and outside touches do not close it, only its button handler does.
		noAccessRightsDialog = new NoAccessRightsDialog();
		noAccessRightsDialog.setCancelable(false);
		unauthorisedDialog = new UnauthorisedDialog();
		unauthorisedDialog.setCancelable(false);
		tooManyRequestsDialog = new TooManyRequestsDialog();
		tooManyRequestsDialog.setCancelable(false);
		noNetworkDialog = new NoNetworkDialog();
		noNetworkDialog.setCancelable(false);
		timeoutDialog = new TimeoutDialog();
		timeoutDialog.setCancelable(false);
		serverDialog = new ServerErrorDialog();
		serverDialog.setCancelable(false);
	}

	/**
	 * Marks all dialogs as unshown so that they can appear again each time
	 * the activity is started.
	 */
	public void markDialogsAsUnshown() {
		noAccessRightsDialogShown = false;
		unauthorisedDialogShown = false;
		tooManyRequestsDialogShown = false;
		timeoutDialogShown = false;
		serverDialogShown = false;
	}

	// Un-authorized

	@Override
	public void unauthorised() {
		// Shown only when the dialog is built, not attached or visible, and not yet shown since
		// the last onStart.
		if (unauthorisedDialog != null && !unauthorisedDialog.isAdded()
				&& !unauthorisedDialog.isVisible()
				&& !unauthorisedDialogShown) {
			Bundle args = new Bundle();
			args.putString(UnauthorisedDialog.UNAUTHORIZED_EXCEPTION_MESSAGE,
					getString(R.string.exception_unauthorised_message_after_login));
			unauthorisedDialog.setArguments(args);
			unauthorisedDialog.show(getSupportFragmentManager(), "unauthorised");
			unauthorisedDialogShown = true;
		}
	}

	@Override
	public void unauthorizedDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		// Dismissing alone leaves the screen as it was; errorResponse lets the subclass react to
		// the failure.
		errorResponse();
	}

	/**
	 * Subclass hook run after the unauthorised, too-many-requests or timeout dialog is
	 * acknowledged.
	 */
	public abstract void errorResponse();

	// Too many requests

	@Override
	public void tooManyRequests() {
		if (tooManyRequestsDialog != null && !tooManyRequestsDialog.isAdded()
				&& !tooManyRequestsDialog.isVisible()
				&& !tooManyRequestsDialogShown) {
			tooManyRequestsDialog.show(getSupportFragmentManager(),
					"tooManyRequests");
			tooManyRequestsDialogShown = true;
		}
	}

	@Override
	public void tooManyRequestsDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		errorResponse();
	}

	// No access rights

	@Override
	public void noAccessRights(AccessRight right) {
		// The subclass decides for each right whether a message is shown and also supplies its
		// text.
		if (showAccessRightsMessage(right)) {
			this.noAccessRightsDialog.setRight(right);
			if (this.noAccessRightsDialog != null
					&& !this.noAccessRightsDialog.isAdded()
					&& !this.noAccessRightsDialog.isVisible()
					&& !this.noAccessRightsDialogShown) {
				Bundle args = new Bundle();
				args.putString(NoAccessRightsDialog.NOACCESSRIGHTS_EXCEPTION_MESSAGE,
						noAccessRightMessage(right));
				noAccessRightsDialog.setArguments(args);
				noAccessRightsDialog.show(getSupportFragmentManager(),
						"noRights");
				noAccessRightsDialogShown = true;
			}
		}
	}

	public abstract boolean showAccessRightsMessage(AccessRight right);

	public abstract String noAccessRightMessage(AccessRight right);

	@Override
	public abstract void accessRightsDialogOnClick(DialogFragment dialog);

	// No network

	public void noNetworkConnectionDialog(final Context context) {
		// Has no shown flag of its own; it is gated by the static flag in ActivityUtils that is
		// shared by all activities, and also checks isShowing.
		if (noNetworkDialog != null && !noNetworkDialog.isAdded()
				&& !noNetworkDialog.isVisible() && !noNetworkDialog.isShowing()
				&& ActivityUtils.needsToNotifyNoNetwork()) {
			noNetworkDialog.show(getSupportFragmentManager(), "noNetwork");
		}
	}

	@Override
	public void noNetworkDialogOnClick(DialogFragment dialog) {
		closeNoNetworkDialog();
		// Clearing the shared static flag keeps this dialog from appearing in any activity until
		// the flag is set true again.
		ActivityUtils.setNeedsToNotifyNoNetwork(false);
	}

	public void closeNoNetworkDialog() {
		// Dismisses only a dialog that is attached or visible, so calls from onResume and
		// hasInternetConnection do nothing when no dialog is open.
		if (noNetworkDialog != null
				&& (noNetworkDialog.isAdded() || noNetworkDialog.isVisible())) {
			noNetworkDialog.dismiss();
		}
	}

	@Override
	public void hasInternetConnection() {
		closeNoNetworkDialog();
	}

	// Connection timeout

	@Override
	public void connectionTimeout() {
		if (timeoutDialog != null && !timeoutDialog.isAdded()
				&& !timeoutDialog.isVisible() && !timeoutDialogShown) {
			timeoutDialog.show(getSupportFragmentManager(), "connectionTimeout");
			timeoutDialogShown = true;
		}
	}

	@Override
	public void timeoutDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		errorResponse();
	}

	// Server error

	@Override
	public void serverError(String message) {
		serverError(message, null);
	}

	@Override
	public void serverError(String message, String title) {
		// The arguments are built even when the dialog is skipped; the one-argument form stores a
		// null title.
		Bundle args = new Bundle();
		args.putSerializable(ServerErrorDialog.SERVER_ERROR_TITLE, title);
		args.putSerializable(ServerErrorDialog.SERVER_ERROR_MESSAGE, message);
		if (serverDialog != null && !serverDialog.isAdded()
				&& !serverDialog.isVisible() && !serverDialogShown) {
			serverDialog.setArguments(args);
			serverDialog.show(getSupportFragmentManager(), "serverError");
			serverDialogShown = true;
		}
	}

	@Override
	public abstract void serverErrorDialogOnClick(DialogFragment dialog);

	// Error queue

	@Override
	public void errorQueueCountUpdated(int count) {
		// This does nothing unless it is overridden by a subclass
	}

	@Override
	public void errorQueueMessagesUpdated(List<SearchResult> results,
			boolean isMore) {
		// This does nothing unless it is overridden by a subclass
	}

	@Override
	public void resultSetExpired() {
		// This does nothing unless it is overridden by a subclass
	}
}
