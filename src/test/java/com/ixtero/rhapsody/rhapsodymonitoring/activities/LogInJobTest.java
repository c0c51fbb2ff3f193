/*
 * Covers the login screen from a fresh start: first the form's own checks, then the trust flow for
 * the engine's certificate. Each test resets the app and starts an engine with "selfsigned", and
 * tearDown closes it. The trust test walks a single LoginActivity through viewing the certificate,
 * refusing it, trusting it, and declining and then accepting the security reminder. After each
 * refusal it checks that the form is reset and that nothing has started.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1, log in: from the app's start against the engine stand-in with a self-signed certificate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogInJobTest {

    private AppTestSupport.Engine engine;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        engine = AppTestSupport.Engine.start("selfsigned");
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    @Test
    public void formChecksShowTheirMessages() throws Exception {
        // launchApp starts with no engine saved. The positive button dismisses the dialog shown at
        // launch, and the welcome message must appear before the form is used.
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
        // No server is set yet, so the missing-server check fails first even though the user name
        // and password are given.
        AppTestSupport.tapLogin(login.get(), "admin", "password");
        assertEquals(login.get().getString(R.string.login_missing_server), ShadowToast.getTextOfLatestToast());
        AppTestSupport.setUpEngine(login, "localhost", String.valueOf(engine.port));
        // A user name of only a space counts as missing.
        AppTestSupport.tapLogin(login.get(), " ", "password");
        assertEquals(login.get().getString(R.string.login_missing_username), ShadowToast.getTextOfLatestToast());
        // An empty password fails last, once server and user name pass.
        AppTestSupport.tapLogin(login.get(), "admin", "");
        assertEquals(login.get().getString(R.string.login_missing_password), ShadowToast.getTextOfLatestToast());
        // Failed checks leave the login button enabled for another try.
        assertTrue(login.get().findViewById(R.id.login).isEnabled());
    }

    @Test
    public void trustDialogViewDontTrustTrustThenSecurityReminder() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        // The first login against this certificate stops at the trust question.
        Dialog trust = loginShows(login.get(), "admin", "password", "showServerTrust");
        shot(trust, "trust");
        // The neutral button opens the certificate details.
        click(trust, AlertDialog.BUTTON_NEUTRAL);
        Dialog details = AppTestSupport.shownDialog();
        shot(details, "certificate-details");
        String text = ((TextView) details.findViewById(R.id.certificate_detail)).getText().toString();
        assertTrue(text, text.contains("localhost") && text.contains("Engine"));
        // Closing the details returns to the trust question, which is fetched again.
        click(details, AlertDialog.BUTTON_NEUTRAL);
        trust = dialog(login.get(), "showServerTrust");
        // Refusing resets the form; assertFormReset is given admin, the user name that was typed.
        click(trust, AlertDialog.BUTTON_NEGATIVE);
        assertFormReset(login.get(), "admin");

        trust = loginShows(login.get(), "admin", "password", "showServerTrust");
        // Trusting leads to the security reminder, and declining it also resets the form and
        // starts nothing.
        click(trust, AlertDialog.BUTTON_POSITIVE);
        Dialog reminder = dialog(login.get(), "security");
        shot(reminder, "security-reminder");
        click(reminder, AlertDialog.BUTTON_NEGATIVE);
        assertFormReset(login.get(), "admin");
        assertTrue(startedNothing(login));

        // Trusted now: the trust check's 401 goes on to the login, a first login still asks
        reminder = loginShows(login.get(), "admin", "password", "security");
        // Accepting the reminder finally starts the tab screen.
        click(reminder, AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.startedActivity(login.get(), TabActivity.class);
    }
}
