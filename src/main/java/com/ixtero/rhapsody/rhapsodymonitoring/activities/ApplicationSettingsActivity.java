/*
 * Shows the app's settings screen and keeps two entry summaries, server address and extra
 * certificate folder, in step with stored values. Below Honeycomb the preference XML loads
 * straight into the activity; from Honeycomb on it loads into the nested SettingsFragment, and
 * each lifecycle method takes the same branch to reach the preference screen. The activity listens
 * for shared-preference changes only between onResume and onPause, and each change reruns
 * updateSummaries. An intent extra can make onStart open the first entry by itself.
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

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

@SuppressLint("NewApi")
public class ApplicationSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Intent extra key; when true, the next onStart opens the first entry of the screen.
	 */
	public static final String CHANGE_SERVER = "Change_server";

	private DataService dataService;
	/**
	 * Set only from Honeycomb on; it stays null below, so the other branches must never touch it.
	 */
	private SettingsFragment settingsFragment = null;

	private static final String INSTALLED_CERT_PREF_NAME = "settingsInstalledCertificates";
	/**
	 * Set from the intent in onCreate and cleared in onStart, so the automatic open happens at
	 * most once per creation.
	 */
	private boolean openServerDetails = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataService = DataServiceImpl.getInstance();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.applicationsettings);
		} else {
			// Load the preferences from an XML resource
			settingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, settingsFragment).commit();
		}

		// Call server details preference when we return from identifying server.
		Intent intent = getIntent();
		// Read once here and acted on in the next onStart only, which resets it.
		openServerDetails = intent.getBooleanExtra(CHANGE_SERVER, false);

	}

	@Override
	public void onStart() {
		super.onStart();
		AppGoogleAnalytics.activityStart("ApplicationSettings");
		// Open server settings details if we return here from identifying
		// server.
		if (openServerDetails) {
			openServerDetails = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Fakes a tap on position 0 of the root list, opening whatever entry the XML puts
				// first; the null views and id are not needed to open a preference.
				getPreferenceScreen().onItemClick(null, null, 0, 0);
			} else {
				settingsFragment.getPreferenceScreen().onItemClick(null, null,
						0, 0);

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Registered in onResume and removed in onPause, so summaries refresh only while the
			// screen is in front.
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		} else {
			settingsFragment.getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}

		// Refreshes once on each resume, catching values stored while another screen was open.
		updateSummaries();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the key change listener
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		} else {
			settingsFragment.getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

	}

	/**
	 * Reads the saved server URL, port and certificate-folder flag, then sets the summaries and
	 * click handlers of the four entries found by key.
	 */
	private void updateSummaries() {
		String serverPortValue = dataService.getLoginDataService().getSavedServerPort();
		String serverUrlValue = dataService.getLoginDataService().getSavedServerUrl();
		// Boolean.valueOf(String) is true only for "true" in any case, so a null or missing value
		// counts as disabled.
		Boolean useAdditionalCertLocation = Boolean.valueOf(dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION));

		Preference serverDetailsPreference;
		Preference certificateLocationPreference;
		Preference loggingPreference;
		Preference installedCertificatesPreference;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			serverDetailsPreference = findPreference(PersistentDataStoreImpl.SERVER_DETAILS_PREFS_NAME);
			certificateLocationPreference = findPreference(PersistentDataStoreImpl.CERTIFICATE_LOCATION_PREFS_NAME);
			loggingPreference = findPreference(PersistentDataStoreImpl.LOGGING_PREFS_NAME);
			installedCertificatesPreference = findPreference(ApplicationSettingsActivity.INSTALLED_CERT_PREF_NAME);
		} else {
			serverDetailsPreference = settingsFragment.findPreference(PersistentDataStoreImpl.SERVER_DETAILS_PREFS_NAME);
			certificateLocationPreference = settingsFragment.findPreference(PersistentDataStoreImpl.CERTIFICATE_LOCATION_PREFS_NAME);
			loggingPreference = settingsFragment.findPreference(PersistentDataStoreImpl.LOGGING_PREFS_NAME);
			installedCertificatesPreference = settingsFragment.findPreference(ApplicationSettingsActivity.INSTALLED_CERT_PREF_NAME);
		}

		// The logging and installed-certificates entries open their own activities instead of a
		// dialog; true marks the click as handled.
		loggingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(ApplicationSettingsActivity.this, LoggingSettingsActivity.class);
				startActivity(myIntent);
				return true;
			}
		});

		installedCertificatesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(ApplicationSettingsActivity.this, CertificateListActivity.class);
				startActivity(myIntent);
				return true;
			}
		});

		// Both parts must be present, e.g. URL "host" and port "8443" give "host:8443"; if either
		// is null the summary reads unknown.
		if (serverUrlValue != null && serverPortValue != null) {
			serverDetailsPreference.setSummary(serverUrlValue + ":" + serverPortValue);
		} else {
			serverDetailsPreference.setSummary(getString(R.string.common_unknown));
		}

		if (useAdditionalCertLocation) {
			certificateLocationPreference.setSummary(getString(R.string.application_settings_additional_certificate_location_enabled));
		} else {
			certificateLocationPreference.setSummary(getString(R.string.application_settings_additional_certificate_location_disabled));
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();

	}

	@SuppressLint("NewApi")
	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.applicationsettings);

		}

	}
}
