/*
 * Shows the user settings screen with the automatic update frequency, the inactivity timeout and
 * an entry that opens LoggingSettingsActivity. It splits on the SDK level in the same way as the
 * logging screen: below Honeycomb the activity hosts the preferences, otherwise SettingsFragment
 * does. Summaries are refreshed in onStart with a null key, which sends no analytics. They are
 * refreshed again on each preference change while the activity is resumed, and a change to the
 * auto update or inactivity key also sends an analytics event with the new value in seconds.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class UserSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Assigned only on Honeycomb and newer, and null otherwise.
	 */
	private SettingsFragment settingsFragment = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.usersettings);
		} else {
			settingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, settingsFragment).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A null key means the call only refreshes summaries and listeners and sends no analytics
		// event.
		this.updateSummariesOnPreferenceChanged(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener stays active only between onResume and the matching unregister in onPause.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		} else {
			settingsFragment.getPreferenceScreen()
					.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
	}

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

	/**
	 * Rebuilds both summaries from stored values and reattaches the logging click listener. When
	 * updatedPreference names one of the two timing keys, it also reports the new value.
	 */
	private void updateSummariesOnPreferenceChanged(String updatedPreference) {
		// Get the preferences
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// "unknown" is shown in the summary when a setting has never been stored.
		String settingsAutoPref = sharedPref.getString(
				PersistentDataStoreImpl.AUTO_UPDATE_PREFS_NAME, "unknown");
		String settingsInactivePref = sharedPref.getString(
				PersistentDataStoreImpl.INACTIVITY_TIMEOUT_PREFS_NAME, "unknown");

		Preference autoUpdateSetting;
		Preference inactivitySetting;
		Preference loggingPreference;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			autoUpdateSetting = this
					.findPreference(PersistentDataStoreImpl.AUTO_UPDATE_PREFS_NAME);
			inactivitySetting = this
					.findPreference(PersistentDataStoreImpl.INACTIVITY_TIMEOUT_PREFS_NAME);
			loggingPreference = this
					.findPreference(PersistentDataStoreImpl.LOGGING_PREFS_NAME);
		} else {
			autoUpdateSetting = settingsFragment
					.findPreference(PersistentDataStoreImpl.AUTO_UPDATE_PREFS_NAME);
			inactivitySetting = settingsFragment
					.findPreference(PersistentDataStoreImpl.INACTIVITY_TIMEOUT_PREFS_NAME);
			loggingPreference = settingsFragment
					.findPreference(PersistentDataStoreImpl.LOGGING_PREFS_NAME);
		}

		// Reassigned on every refresh; the new listener replaces the old one.
		loggingPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference p) {
						// Explicitly start the logging settings intent
						Intent myIntent = new Intent(UserSettingsActivity.this,
								LoggingSettingsActivity.class);
						UserSettingsActivity.this.startActivity(myIntent);
						return true;
					}
				});

		// Set the summary text
		autoUpdateSetting.setSummary(getString(R.string.settings_auto_update_summary) + " "
				+ settingsAutoPref);
		inactivitySetting.setSummary(getString(R.string.settings_inactive_summary) + " "
				+ settingsInactivePref);

		// Keys other than the two timing settings, and the null passed from onStart, send no
		// event.
		if (updatedPreference != null) {
			// The parsed value is divided by 1000 and cast to long, so 60000 is reported as 60.
			if (updatedPreference
					.equals(PersistentDataStoreImpl.AUTO_UPDATE_PREFS_NAME)) {
				// send an event to Google Analytics with the
				// value for the auto update setting in seconds
				AppGoogleAnalytics
						.sendEvent("UserInteraction","Change settings","Automatic update frequency (in seconds)",
								(long) (DataServiceUtils.parseAutoUpdateSetting(this
										.getApplicationContext()) / 1000));
			} else if (updatedPreference
					.equals(PersistentDataStoreImpl.INACTIVITY_TIMEOUT_PREFS_NAME)) {
				// send an event to Google Analytics with the
				// value for the inactivity setting in seconds
				AppGoogleAnalytics
						.sendEvent("UserInteraction","Change settings","Inactivity timeout period (in seconds)",
								(long) (DataServiceUtils
										.parseInactivitySetting(this
												.getApplicationContext()) / 1000));
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
		// Every change, including keys this screen does not show, triggers a full refresh.
		this.updateSummariesOnPreferenceChanged(key);
	}

	@SuppressLint("NewApi")
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the same XML as the pre-Honeycomb path, so findPreference resolves the same
			// keys in both branches.
			addPreferencesFromResource(R.xml.usersettings);
		}
	}
}
