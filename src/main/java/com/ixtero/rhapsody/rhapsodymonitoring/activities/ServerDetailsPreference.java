package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog preference for the engine address and port. The positive button keeps the dialog open
 * until both fields are filled and valid.
 */
public class ServerDetailsPreference extends DialogPreference {
	/**
	 * The view for the edit/enter server address
	 */
	private EditText serverUrl = null;

	/**
	 * The view for the edit/enter server port in the preferences
	 */
	private EditText serverPort = null;

	/**
	 * The data service for reading and saving the server details
	 */
	private final DataService dataService = DataServiceImpl.getInstance();

	/**
	 * Utility for validating fields
	 */
	private final ActivityUtils utils = new ActivityUtils();

	public ServerDetailsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills the fields from the login data service; a null value leaves the layout's text in
	 * place.
	 */
	@Override
	protected void onBindDialogView(View view) {
		// send the current settings view to Google Analytics
		AppGoogleAnalytics.activityStart("Rhapsody Engine");

		// Get a reference to the UI
		this.serverUrl = (EditText) view
				.findViewById(R.id.preference_server_url);
		this.serverPort = (EditText) view
				.findViewById(R.id.preference_server_port);

		// Get the old values from the displaying user dialog
		String serverUrlText = this.dataService.getLoginDataService()
				.getServerUrl();
		if (serverUrlText != null) {
			this.serverUrl.setText(serverUrlText);
		}

		String serverPortText = this.dataService.getLoginDataService()
				.getServerPort();
		if (serverPortText != null) {
			this.serverPort.setText(serverPortText);
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Change focus and add listeners
		this.getDialog().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The button exists only once the dialog is shown, so the listener is set after
		// super.showDialog. Replacing it stops the default dismiss on click; the dialog closes
		// only through the dismiss below.
		Button okButton = ((AlertDialog) this.getDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Get the passed values and trim them
				String serverUrlText = ServerDetailsPreference.this.serverUrl
						.getText().toString().trim();
				String serverPortText = ServerDetailsPreference.this.serverPort
						.getText().toString().trim();

				// Strip the passed values of prefix
				if (serverUrlText.startsWith("https://")) {
					serverUrlText = serverUrlText.subSequence(
							"https://"
									.length(), serverUrlText.length())
							.toString();
				} else if (serverUrlText.startsWith("http://")) {
					serverUrlText = serverUrlText.subSequence(
							"http://"
									.length(), serverUrlText.length())
							.toString();
				}

				// If the fields are not empty
				if (!ServerDetailsPreference.this.utils
						.requestFocusIfEmpty(
								ServerDetailsPreference.this.getContext(),
								ServerDetailsPreference.this.serverUrl,
								ServerDetailsPreference.this.getContext()
										.getString(
												R.string.server_missing_engine))
						&& !ServerDetailsPreference.this.utils
								.requestFocusIfEmpty(
										ServerDetailsPreference.this
												.getContext(),
										ServerDetailsPreference.this.serverPort,
										ServerDetailsPreference.this
												.getContext()
												.getString(
														R.string.server_missing_port))
						&& !ServerDetailsPreference.this.isServerAddressInValid(
								serverUrlText, serverPortText)) {
					LoginDataService loginService = ServerDetailsPreference.this.dataService
							.getLoginDataService();
					String currentServerUrl = loginService
							.getSavedServerUrl();
					String currentServerPort = loginService
							.getSavedServerPort();
					// The analytics event fires only when saved values exist and at least one of
					// them changed, so the first save sends nothing.
					if (currentServerUrl != null
							&& currentServerPort != null
							&& (!currentServerUrl.equals(serverUrlText) || !currentServerPort
									.equals(serverPortText))) {
						// only send this event to Google Analytics if the credentials have changed
						AppGoogleAnalytics.sendEvent("UserInteraction",
								"Change rhapsody engine address or port", null,
								null);
					}
					loginService.saveServerCredentials(serverUrlText,
							serverPortText);
					
					// toggle the server details settings preference so that the preference change listener is invoked
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ServerDetailsPreference.this.getContext());
					// The stored value alternates so that each save is a real change and the
					// preference listeners fire: "" becomes ".", "." becomes "..", and ".."
					// becomes "." again.
					String storedString = sharedPref.getString(PersistentDataStoreImpl.SERVER_DETAILS_PREFS_NAME, "");
					
					// strip first character or append character
					if (storedString.length() > 1)
						storedString = storedString.substring(1);
					else
						storedString = storedString + ".";
						
					// commit writes synchronously, so the change is stored before the dialog
					// closes.
					sharedPref.edit().putString(PersistentDataStoreImpl.SERVER_DETAILS_PREFS_NAME, storedString).commit();
					ServerDetailsPreference.this.getDialog().dismiss();
				}
			}
		});
	}

	/**
	 * Server address is invalid if it contains whitespace or commas
	 * 
	 * @param serverUrl
	 * @param serverPort
	 * @return true if server address is invalid
	 */
	private boolean isServerAddressInValid(String serverUrl, String serverPort) {
		// Invalid means any comma or whitespace. The caller trims the input, so only inner
		// whitespace counts, e.g. "80 81" or "a,b". One toast names the bad field or fields, and
		// the URL field takes the focus when both are bad.
		boolean isInvalid = false;
		Pattern pattern = Pattern.compile("[,\\s]");
		Matcher matcher = pattern.matcher(serverUrl);

		boolean isInvalidURL = matcher.find();
		matcher = pattern.matcher(serverPort);
		boolean isInvalidPort = matcher.find();

		if (isInvalidURL && isInvalidPort) {
			isInvalid = true;
			this.serverUrl.requestFocus();
			Toast.makeText(
					this.getContext(),
					this.getContext().getString(
							R.string.server_invalid_engine_and_port),
					Toast.LENGTH_SHORT).show();

		} else if (isInvalidURL) {
			isInvalid = true;
			this.serverUrl.requestFocus();
			Toast.makeText(this.getContext(),
					this.getContext().getString(R.string.server_invalid_engine),
					Toast.LENGTH_SHORT).show();

		} else if (isInvalidPort) {
			isInvalid = true;
			this.serverPort.requestFocus();
			Toast.makeText(this.getContext(),
					this.getContext().getString(R.string.server_invalid_port),
					Toast.LENGTH_SHORT).show();
		}
		return isInvalid;

	}

}
