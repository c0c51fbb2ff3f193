/*
 * Tests the settings screen reached after a completed first start. setUp accepts the licence,
 * waits for the welcome, stores engine.test:8444 and opens the settings fragment. The tests then
 * read it through preference summaries and drive it through the certificate-location dialog. Saved
 * values are checked in DataServiceImpl's store and, for a valid folder, by the number of
 * certificates loaded from it. Native graphics mode lets the screenshots render real pixels.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl.StoredStringKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The application settings from the login screen's Settings button: the engine's summary and the
 * additional certificate location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplicationSettingsTest {

    /**
     * The preference fragment opened in setUp; both helpers below read or click through it.
     */
    private PreferenceFragment settings;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
        // The engine is stored before the settings open, and the first test expects it in the
        // server summary.
        AppTestSupport.setUpEngine(login, "engine.test", "8444");
        settings = SettingsTestSupport.openSettings(login);
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /**
     * Clicking the preference shows its dialog, which AppTestSupport.shownDialog then returns as
     * the dialog on top.
     */
    private Dialog openCertificateLocation() {
        AppTestSupport.clickPreference(settings, "settingsCertificateLocation");
        return AppTestSupport.shownDialog();
    }

    @Test
    public void showsTheEngineAsHostAndPortAndTheCertificateLocationAsNotUsed() throws Exception {
        // The screenshot is written under target/screenshots before any assertion, so it exists
        // even when one fails.
        AppTestSupport.screenshot(settings.getActivity().getWindow().getDecorView(), new File("target/screenshots/application-settings.png"));
        assertEquals("engine.test:8444", summary("settingsServerDetails"));
        assertEquals(settings.getString(R.string.application_settings_additional_certificate_location_disabled), summary("settingsCertificateLocation"));
    }

    @Test
    public void aValidCertificateFolderIsSavedAndItsCertificatesLoaded() throws Exception {
        File folder = Files.createTempDirectory("certs").toFile();
        // One certificate for engine.test is written into the temporary folder, so exactly one is
        // expected to load.
        SettingsTestSupport.certificate(new File(folder, "engine.cer"), "engine.test");

        Dialog dialog = openCertificateLocation();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.preference_additional_cert_location)).setText(folder.getPath());
        // The shot is taken with the box ticked and the path filled, before saving closes the
        // dialog.
        AppTestSupport.screenshot(dialog.getWindow().getDecorView(), new File("target/screenshots/certificate-location.png"));
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // A valid folder closes the dialog and stores the flag as the string "true" next to the
        // path, and the summary switches to the enabled text.
        assertFalse(dialog.isShowing());
        assertEquals("true", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION));
        assertEquals(folder.getPath(), DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ADDITIONAL_CERT_LOCATION));
        assertEquals(settings.getString(R.string.application_settings_additional_certificate_location_enabled), summary("settingsCertificateLocation"));
        // The count is the one certificate written above.
        assertEquals(1, SettingsTestSupport.loadedCertificates().size());
    }

    @Test
    public void theCertificateFolderIsEnabledByTheBoxAndRefusedWhenEmptyOrMissing() throws Exception {
        File folder = Files.createTempDirectory("certs").toFile();
        Dialog dialog = openCertificateLocation();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
        EditText location = (EditText) dialog.findViewById(R.id.preference_additional_cert_location);
        // With nothing stored, the box starts unticked and the path field disabled; ticking the
        // box enables the field.
        assertFalse(box.isChecked() || location.isEnabled());
        box.setChecked(true);
        assertTrue(location.isEnabled());

        // An empty path is refused with the missing-location toast and a folder that does not
        // exist with the invalid-location toast; the dialog stays open and no flag is stored.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.certificate_missing_location), ShadowToast.getTextOfLatestToast());
        location.setText(folder.getPath() + "/missing");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.certificate_invalid_location), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION));

        // The temporary folder's path is absolute, so dropping its first character removes the
        // leading slash. The test expects the saved path to have the slash back, so "/tmp/certs1"
        // typed as "tmp/certs1" is stored as "/tmp/certs1".
        location.setText(folder.getPath().substring(1));
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(folder.getPath(), DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ADDITIONAL_CERT_LOCATION));

        // Reopening shows the saved state: the box ticked and the field enabled, holding the
        // stored path.
        dialog = openCertificateLocation();
        box = (CheckBox) dialog.findViewById(R.id.checkbox);
        location = (EditText) dialog.findViewById(R.id.preference_additional_cert_location);
        assertTrue(box.isChecked() && location.isEnabled());
        assertEquals(folder.getPath(), location.getText().toString());
        // Unticking disables the field; saving then stores "false", and the summary goes back to
        // the disabled text.
        box.setChecked(false);
        assertFalse(location.isEnabled());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("false", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION));
        assertEquals(settings.getString(R.string.application_settings_additional_certificate_location_disabled), summary("settingsCertificateLocation"));
    }
}
