/*
 * A dialog setting that turns on an extra certificate folder and stores its path. onBindDialogView
 * loads the stored flag and path, and the checkbox enables or disables the path field. showDialog
 * replaces the positive button's handler, so wrong input keeps the dialog open. A good save also
 * changes a placeholder shared preference so the settings screen's change listener refreshes its
 * summary.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.io.File;

/**
 * Its fields are filled only once the dialog view is bound, so button and checkbox handlers rely
 * on onBindDialogView having run.
 */
public class CertificateLocationPreference extends DialogPreference {

	private EditText certificateLocation = null;
	private CheckBox checkBox;

	private final DataService dataService = DataServiceImpl.getInstance();
	private final ActivityUtils utils = new ActivityUtils();

	public CertificateLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		// Find checkbox and additional cert location edit text

		checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		certificateLocation = (EditText) view.findViewById(R.id.preference_additional_cert_location);
		checkBox.setOnCheckedChangeListener(getCheckedChangeListener());

		Boolean useAdditionalCertLocation = Boolean.valueOf(dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION));
		String certLocation = dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ADDITIONAL_CERT_LOCATION);
		certificateLocation.setText(certLocation);

		checkBox.setChecked(useAdditionalCertLocation);
		certificateLocation.setEnabled(useAdditionalCertLocation);

	}

	/**
	 * Disables the path field while unchecked, so a path can be typed only when the folder is in
	 * use.
	 */
	public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
		return (new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				certificateLocation.setEnabled(isChecked);
			}
		});
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Setting this listener after super.showDialog replaces the default one, which would close
		// the dialog on any click; each early return below keeps it open.
		Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All the validation takes place in here.

				Boolean isChecked = checkBox.isChecked();
				String certificateLocationText = certificateLocation.getText().toString().trim();

				// IF checked and location is empty open keyboard.
				if (isChecked) {

					// On a true result nothing is saved and the dialog stays open with focus on
					// the field.
					if (utils.requestFocusIfEmpty(CertificateLocationPreference.this.getContext(),
							certificateLocation,
							getContext().getString(R.string.certificate_missing_location))) {
						return;
					}

					// Make sure directory starts with a '/' and exists...
					if (!certificateLocationText.startsWith("/")) {
						// A relative entry such as "certs" becomes "/certs" before the existence
						// check.
						certificateLocationText = "/" + certificateLocationText;
					}

					File folder = new File(certificateLocationText);
					/*
					 *  Check folder exists...
					 */
					if (!folder.exists()) {
						AppLog.d("Unable to find certificate folder '" + folder);
						certificateLocation.requestFocus();
						Toast.makeText(CertificateLocationPreference.this.getContext(), getContext()
								.getString(R.string.certificate_invalid_location), Toast.LENGTH_SHORT).show();
						return;
					}

				}

				// When unchecked, the trimmed text is saved as typed without any checks.
				dataService.getLoginDataService().saveAdditionalCertLocation(isChecked, certificateLocationText);

				// Need to force an update of the summary text...
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
				String storedString = sharedPref.getString(PersistentDataStoreImpl.CERTIFICATE_LOCATION_PREFS_NAME, "");
				// The value switches between "." and "..": an empty value becomes ".", "." becomes
				// "..", and ".." drops its first character to become ".". Each save therefore
				// stores a new value, so change listeners run.
				if (storedString.length() > 1) {
					storedString = storedString.substring(1);
				} else {
					storedString = storedString + ".";
				}

				sharedPref.edit().putString(PersistentDataStoreImpl.CERTIFICATE_LOCATION_PREFS_NAME, storedString).commit();

				getDialog().dismiss();

			}
		});

	}
}
