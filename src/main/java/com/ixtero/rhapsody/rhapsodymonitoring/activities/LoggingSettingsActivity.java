/*
 * Shows the logging settings screen, where the user can change the log level and view, email or
 * export the text returned by AppLog.getLogs(). Below Honeycomb the preferences are inflated
 * straight into the activity. On newer levels the nested SettingsFragment holds them, and every
 * method that touches preferences repeats the same SDK check. While the activity is resumed it
 * listens for shared preference changes: a log level change is pushed to AppLog, and any change
 * refreshes the summary and click listeners. Export gzips the log into a logs folder under the
 * app's external files directory, and emailing reuses that export under a separate file name as
 * the attachment.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public class LoggingSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Keys looked up with findPreference in updateSummaries. They must match keys in
	 * R.xml.loggingsettings, because findPreference returns null otherwise and the listener setup
	 * then fails with a NullPointerException.
	 */
	private static final String VIEW_LOGS_PREFS_NAME = "settingsViewLogs";
	private static final String SEND_LOGS_BY_EMAIL_PREFS_NAME = "settingsSendLogByEmail";
	private static final String EXPORT_LOGS_PREFS_NAME = "settingsExportLog";
	/**
	 * The leading slash lets pathOfLogFileAttachment append it straight to an absolute path, and
	 * File(parent, child) still resolves it beneath the parent directory.
	 */
	private static final String LOGS_DIRECTORY_NAME = "/logs";
	/**
	 * The email attachment and the user export use different names, so emailing never overwrites a
	 * file the user exported.
	 */
	private static final String LOG_FILE_ATTACHMENT_NAME = "rhapsodyMobileLogs.log.gz";
	private static final String LOG_FILE_EXPORTED_NAME = "rhapsodyMobileLogs-exported.log.gz";
	/**
	 * Assigned only on Honeycomb and newer; it stays null on older levels, where the activity
	 * itself hosts the preferences.
	 */
	private SettingsFragment settingsFragment = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.loggingsettings);
		} else {
			// Kept in a field so onResume, onPause and updateSummaries can reach its preference
			// screen.
			settingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, settingsFragment).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppGoogleAnalytics.activityStart("LoggingSettings");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Registration lasts only while the screen is resumed and is paired with the
			// unregister in onPause.
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		} else {
			settingsFragment.getPreferenceScreen()
					.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
		// Runs on every resume so the log level summary and the three click listeners are set
		// whenever the screen comes back.
		updateSummaries();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		} else {
			settingsFragment.getPreferenceScreen()
					.getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateSummaries() {
		// Falls back to "Low" when no level has been stored yet, so the summary then reads the
		// summary text followed by "Low".
		String logLevelValue = PreferenceManager.getDefaultSharedPreferences(
				this).getString(PersistentDataStoreImpl.LOG_LEVEL_PREFS_NAME, "Low");
		Preference logLevelPreference;
		Preference viewLogPreference;
		Preference sendLogByEmailPreference;
		Preference exportLogsPreference;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			logLevelPreference = this
					.findPreference(PersistentDataStoreImpl.LOG_LEVEL_PREFS_NAME);
			viewLogPreference = this
					.findPreference(VIEW_LOGS_PREFS_NAME);
			sendLogByEmailPreference = this
					.findPreference(SEND_LOGS_BY_EMAIL_PREFS_NAME);
			exportLogsPreference = this
					.findPreference(EXPORT_LOGS_PREFS_NAME);
		} else {
			logLevelPreference = settingsFragment
					.findPreference(PersistentDataStoreImpl.LOG_LEVEL_PREFS_NAME);
			viewLogPreference = settingsFragment
					.findPreference(VIEW_LOGS_PREFS_NAME);
			sendLogByEmailPreference = settingsFragment
					.findPreference(SEND_LOGS_BY_EMAIL_PREFS_NAME);
			exportLogsPreference = settingsFragment
					.findPreference(EXPORT_LOGS_PREFS_NAME);
		}

		// Each call replaces the previous listener instead of adding another, so repeated
		// refreshes do not stack handlers.
		viewLogPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference p) {
						Intent myIntent = new Intent(
								LoggingSettingsActivity.this,
								ViewLogsActivity.class);
						startActivity(myIntent);
						return true;
					}
				});

		sendLogByEmailPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference p) {
						LoggingSettingsActivity.this.emailLogs();
						return true;
					}
				});

		exportLogsPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference p) {
						LoggingSettingsActivity.this
								.showExportLogsConfirmation();
						return true;
					}
				});

		// show selected log level, add on it
		logLevelPreference.setSummary(getString(R.string.application_settings_log_summary) + " "
				+ logLevelValue);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
		// StringUtils.equals is null-safe, so a null key simply skips the log level handling.
		if (StringUtils.equals(key, PersistentDataStoreImpl.LOG_LEVEL_PREFS_NAME)) {
			String logLevelText = p.getString(key, "");
			// An empty value is skipped because valueOf("") throws. Otherwise the text is
			// upper-cased with the English locale, for example "Low" becomes "LOW", and it must
			// then equal a LogLevel constant name or valueOf throws IllegalArgumentException.
			if (!StringUtils.isEmpty(logLevelText)) {
				AppLog.setLogLevel(DataServiceImpl.LogLevel.valueOf(logLevelText
						.toUpperCase(Locale.ENGLISH)));
			}
			AppLog.i("Log level is set as : " + logLevelText);
		}
		// Any preference change, not only the log level, rebuilds the summary from the stored
		// value.
		updateSummaries();
	}

	/**
	 * Exports with showConfirmation false, so no dialogs appear. If the export fails, the method
	 * returns without opening the email chooser and without any feedback.
	 */
	private void emailLogs() {
		// Export logs if possible and display confirmation
		if (exportLogsandShowConfirmation(LOG_FILE_ATTACHMENT_NAME, false)) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("application/zip")
					.putExtra(Intent.EXTRA_SUBJECT, "Rhapsody Mobile Logs")
					.putExtra(Intent.EXTRA_TEXT, AppLog.getAppInfo())
					.putExtra(
							Intent.EXTRA_STREAM,
							Uri.parse("file://" + this.pathOfLogFileAttachment()));
			// The chooser lets the user pick any app that handles ACTION_SEND.
			this.startActivity(Intent.createChooser(emailIntent,
					"Complete Action Using"));
		}
	}

	/**
	 * Rebuilds the path that exportLogsandShowConfirmation writes for the attachment name, namely
	 * externalFilesDir + "/logs" + "/" + the file name, for example
	 * <dir>/logs/rhapsodyMobileLogs.log.gz.
	 */
	private String pathOfLogFileAttachment() {
		return this.getApplicationContext().getExternalFilesDir(null)
				.getAbsolutePath()
				+ LOGS_DIRECTORY_NAME
				+ "/" + LOG_FILE_ATTACHMENT_NAME;
	}

	/**
	 * Only the positive button exports, and it passes showConfirmation true so the success or
	 * failure dialog is shown.
	 */
	private void showExportLogsConfirmation() {
		final String exportLogsLabel = getString(R.string.logging_settings_export_button);
		final String cancelLabel = getString(R.string.common_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.logging_settings_export_log))
				.setMessage(getString(R.string.logging_settings_confirm_export_log))
				.setPositiveButton(exportLogsLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								exportLogsandShowConfirmation(
										LOG_FILE_EXPORTED_NAME, true);
								// The export and its result dialog run synchronously on the UI
								// thread before this dialog is dismissed.
								dialog.dismiss();
							}
						})
				.setNegativeButton(cancelLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	/**
	 * Returns true only when external storage is mounted writable and the write and close finish
	 * without an exception. Each failure branch shows a dialog only when showConfirmation is true.
	 */
	private boolean exportLogsandShowConfirmation(String logFileName,
			boolean showConfirmation) {
		String state = Environment.getExternalStorageState();
		boolean exported = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write
														// the media
			File rootPath = new File(this.getApplicationContext()
					.getExternalFilesDir(null), LOGS_DIRECTORY_NAME);
			// The result of mkdirs is not checked. If the folder cannot be created, the
			// FileOutputStream below throws FileNotFoundException, which is handled by the first
			// catch.
			if (!rootPath.exists()) {
				AppLog.v("Created external directory for exporting Logs");
				rootPath.mkdirs();
			}
			File dataFile = new File(rootPath, logFileName);
			try {
				// Opening with append false truncates the file, so each export replaces the
				// previous file of the same name.
				FileOutputStream fos = new FileOutputStream(dataFile, false); // overwrite

				GZIPOutputStream gzos = new GZIPOutputStream(
						new BufferedOutputStream(fos));
				try {
					// getBytes() encodes with the platform default charset.
					gzos.write(AppLog.getLogs().getBytes());
				} finally {
					// Closing the GZIP stream in finally writes the gzip trailer and closes the
					// wrapped streams, so the file is complete even when the write throws.
					gzos.close();
				}
				fos.close();
			} catch (FileNotFoundException exception) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				AppLog.e("FileNotFoundException wile exporting logs", exception);
				if(showConfirmation){
					showLoggingDialog(
							getString(R.string.exception_logging_unable_to_export_title),
							getString(R.string.exception_logging_unable_to_export_message));
				}
				return exported;
			} catch (IOException exception) {
				AppLog.e("IOException wile exporting logs", exception);
				if(showConfirmation){
					showLoggingDialog(
							getString(R.string.exception_logging_unable_to_export_title),
							getString(R.string.exception_logging_unable_to_export_message));
				}
				return exported;
			}
			if (showConfirmation) {
				showLoggingDialog(
						getString(R.string.exception_logging_export_success_title),
						getString(R.string.exception_logging_export_success_message));
			}
			// Set only after every write and close step has succeeded; the early returns above
			// leave it false.
			exported = true;
			
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			AppLog.d("Cannot export log files. Media is mounted as read only.");
			// A read-only mount falls through and returns false, so emailLogs sends nothing.
			if (showConfirmation) {
				showLoggingDialog(
						getString(R.string.exception_logging_media_error_title),
						getString(R.string.exception_logging_media_read_only_message));
			}
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we care about is that we cannot access it
			AppLog.d("Cannot export log files. Unable to write into external storage.");
			if (showConfirmation) {
				showLoggingDialog(
						getString(R.string.exception_logging_media_error_title),
						getString(R.string.exception_logging_media_unable_to_read_write_message));
			}
		}
		return exported;
	}

	/**
	 * Builds a dialog with a single OK button that only dismisses it; it shows both export results
	 * and storage errors.
	 */
	private void showLoggingDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setNeutralButton(getString(R.string.common_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	@SuppressLint("NewApi")
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Inflates the same XML as the pre-Honeycomb path, so the preference keys resolve the
			// same way on both.
			addPreferencesFromResource(R.xml.loggingsettings);
		}
	}
}
