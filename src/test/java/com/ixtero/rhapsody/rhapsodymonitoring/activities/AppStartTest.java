package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

/**
 * The app's start: the licence agreement, then the welcome message and the engine setup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void acceptingTheLicenceStoresItAndShowsTheWelcome() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.waitForDialog(login.get(), "licenseAgreement");

        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertNotNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME));
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
    }

    @Test
    public void decliningTheLicenceMovesTheAppBackAndAsksAgainNextTime() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.waitForDialog(login.get(), "licenseAgreement");

        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(shadowOf(login.get()).isTaskMovedToBack());
        assertNull(DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME));
        login.pause().stop().destroy();
        AppTestSupport.waitForDialog(AppTestSupport.launchApp().get(), "licenseAgreement");
    }

    @Test
    public void theEngineSetUpInSettingsShowsOnTheLoginForm() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");

        AppTestSupport.setUpEngine(login, "engine.test", "8444");

        assertEquals("engine.test", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.ENGINEURL));
        assertEquals("8444", DataServiceImpl.getInstance().retrieveStoredString(StoredStringKeys.PORT));
        String connectTo = ((TextView) login.get().findViewById(R.id.connect_to_address)).getText().toString();
        assertTrue(connectTo, connectTo.endsWith("engine.test:8444"));
    }
}
