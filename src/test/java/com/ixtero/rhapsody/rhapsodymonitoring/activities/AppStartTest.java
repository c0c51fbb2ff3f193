/*
 * Drives the first launch of LoginActivity through the licence dialog, the welcome dialog and the
 * server entry in the settings screen, checking after each click what DataServiceImpl has stored.
 * Every test starts from AppTestSupport.resetApp, so no licence or engine carries over, and each
 * one launches the app through AppTestSupport.launchApp. Dialogs are found by fragment tag and
 * answered by button constants. The tests therefore depend on the order in which the app shows
 * them: the licence first, then the welcome.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl.StoredStringKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: the licence agreement, then the welcome message and the engine setup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Without the reset, a licence accepted in one test would skip the licence dialog that the
        // next test waits for.
        AppTestSupport.resetApp();
    }

    @Test
    public void acceptingTheLicenceStoresItAndShowsTheWelcome() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.waitForDialog(login.get(), "licenseAgreement");

        // Positive accepts the licence; the stored value is only checked for presence, not for its
        // content.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertNotNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME));
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
    }

    @Test
    public void decliningTheLicenceMovesTheAppBackAndAsksAgainNextTime() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.waitForDialog(login.get(), "licenseAgreement");

        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // Declining moves the task to the back rather than finishing it, and must leave the
        // licence key unset.
        assertTrue(shadowOf(login.get()).isTaskMovedToBack());
        assertNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME));
        // The first activity is torn down before the new launch, and because nothing was stored,
        // that launch must show the licence again.
        login.pause().stop().destroy();
        AppTestSupport.waitForDialog(AppTestSupport.launchApp().get(), "licenseAgreement");
    }

    @Test
    public void theEngineSetUpInSettingsShowsOnTheLoginForm() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");

        // Stores host and port through the settings; the login form then shows them joined as
        // host:port.
        AppTestSupport.setUpEngine(login, "engine.test", "8444");

        assertEquals("engine.test", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ENGINEURL));
        assertEquals("8444", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.PORT));
        String connectTo = ((TextView) login.get().findViewById(R.id.connect_to_address)).getText().toString();
        // Only the end of the text is checked, and the text itself serves as the failure message.
        assertTrue(connectTo, connectTo.endsWith("engine.test:8444"));
    }

    @Test
    public void theEngineEntryRefusesEmptyFieldsCommasAndSpaces() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The welcome's neutral button starts ApplicationSettingsActivity, which the next line
        // picks up.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        ActivityController<ApplicationSettingsActivity> settings = AppTestSupport.startedActivity(login.get(), ApplicationSettingsActivity.class);
        // The settings fragment sits in android.R.id.content, and clicking the server preference
        // opens the entry dialog.
        AppTestSupport.clickPreference((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content),
                "settingsServerDetails");
        Dialog dialog = AppTestSupport.shownDialog();

        // Each row holds a host, a port and the name of the expected toast string. A blank host
        // with port 8444 must give server_missing_engine, and a comma in the host together with a
        // space in the port gives the combined message.
        String[][] refused = {{"", "8444", "server_missing_engine"}, {"engine.test", " ", "server_missing_port"},
                {"engine test", "8444", "server_invalid_engine"}, {"engine.test", "84,44", "server_invalid_port"},
                {"engine,test", "84 44", "server_invalid_engine_and_port"}};
        for (String[] entry : refused) {
            ((EditText) dialog.findViewById(R.id.preference_server_url)).setText(entry[0]);
            ((EditText) dialog.findViewById(R.id.preference_server_port)).setText(entry[1]);
            AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Resolves the string name in the row to its resource id at run time, so the table can
            // hold names instead of ids.
            int message = settings.get().getResources().getIdentifier(entry[2], "string", settings.get().getPackageName());
            assertEquals(settings.get().getString(message), ShadowToast.getTextOfLatestToast());
            // A refused entry keeps the dialog open for correction.
            assertTrue(dialog.isShowing());
        }
        // None of the refused entries may have reached storage.
        assertNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ENGINEURL));

        ((EditText) dialog.findViewById(R.id.preference_server_url)).setText(" https://engine.test ");
        ((EditText) dialog.findViewById(R.id.preference_server_port)).setText("8444");
        // Surrounding spaces and the https scheme are stripped before saving, leaving the bare
        // host, and the preference summary becomes host:port.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("engine.test", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ENGINEURL));
        assertEquals("engine.test:8444",
                ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content))
                        .findPreference("settingsServerDetails").getSummary().toString());
    }
}
