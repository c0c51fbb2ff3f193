/*
 * Tests how LoginActivity handles view intents that link() builds from an action, a host:port pair
 * and an optional alert id query. deliver() hands the intent to the existing login screen through
 * onNewIntent, while open() builds a new LoginActivity, matching the two ways Android routes a
 * link. A link whose host and port match the saved engine opens alert details or the error queue,
 * either at once or after the next login. A link naming another engine asks to change server and,
 * on OK, logs out and prefills the server settings. setUp counts the dialogs already shown, so
 * tests can tell how many dialogs a link added.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.AlertDetailsTab;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.ErrorQueueTab;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 4, launch links: LoginActivity started with a link to an alert or the error queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchLinkTest {

    private AppTestSupport.Engine engine;
    private ActivityController<LoginActivity> login;
    /**
     * Dialogs already shown once launch is done; tests compare the shown-dialog list's size with
     * this count, so only dialogs brought by a link are counted.
     */
    private int dialogsBefore;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        engine = AppTestSupport.Engine.start("selfsigned");
        login = AppTestSupport.launchWithEngine(engine);
        dialogsBefore = ShadowDialog.getShownDialogs().size();
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    @Test
    public void linksToTheSavedEngineOpenTheAlertOrTheErrorQueue() throws Exception {
        // Logged out, the login screen on top: the link waits for the login
        deliver(login, "ALERT/localhost:" + engine.port + "?3");
        // While logged out, the link must not start anything yet; it waits for the login.
        assertTrue(startedNothing(login));
        final TabActivity tabs = AppTestSupport.logIn(login, "admin", "password").get();
        // The pending ALERT link makes the tabs open on AlertDetailsTab.
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertDetailsTab);
        // The details arrive from the engine after the tabs open, so the test polls until alert
        // 3's description shows.
        waitUntil("alert 3's details", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) tabs.findViewById(R.id.alertDetailDescription)).getText().toString().contains("CPU usage");
            }
        });
        AppTestSupport.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/link-alert.png"));

        // Logged in, the tabs on top: the link opens the tabs at once
        waitForTabsLoaded();
        // Stopping the login screen leaves the tabs on top, so the next link arrives as a new
        // LoginActivity through open().
        login.pause().stop();
        // Action and host are upper case here, so the match against the saved engine must ignore
        // case in both.
        ActivityController<LoginActivity> linked = open("ERRORQUEUE/LOCALHOST:" + engine.port);
        TabActivity queue = AppTestSupport.startedActivity(linked.get(), TabActivity.class).get();
        assertTrue(queue.getCurrentTabFragment() instanceof ErrorQueueTab);
    }

    @Test
    public void linkToAnotherEngineAsksToChangeServer() throws Exception {
        deliver(login, "ALERT/otherhost:9444?3");
        // Exactly one new dialog, the change-server question, with nothing else shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size() - dialogsBefore);
        Dialog change = dialog(login.get(), "changeServer");
        shot(change, "link-change-server");
        // Cancel keeps the saved engine; after a pause and resume the question does not come back.
        click(change, AlertDialog.BUTTON_NEGATIVE);
        login.pause().resume();
        assertEquals(null, AppTestSupport.shownDialog());
        TabActivity tabs = AppTestSupport.logIn(login, "admin", "password").get();
        // The declined link leaves no ACTION extra, so the tabs open normally.
        assertEquals(null, tabs.getIntent().getStringExtra("ACTION"));

        // Logged in: OK logs out and opens the settings with the link's engine
        waitForTabsLoaded();
        login.pause().stop();
        // Same port, but the host is written differently from the saved one, so the link counts as
        // another engine even though it reaches the same server.
        ActivityController<LoginActivity> linked = open("ALERT/127.0.0.1:" + engine.port + "?3");
        click(dialog(linked.get(), "changeServer"), AlertDialog.BUTTON_POSITIVE);
        // OK logs out before the settings open.
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
        ActivityController<ApplicationSettingsActivity> settings = AppTestSupport.startedActivity(linked.get(), ApplicationSettingsActivity.class);
        linked.pause().stop();
        Dialog server = AppTestSupport.shownDialog();
        shot(server, "link-settings");
        // The server dialog is prefilled with the link's host and port.
        assertEquals("127.0.0.1", ((EditText) server.findViewById(R.id.preference_server_url)).getText().toString());
        assertEquals(String.valueOf(engine.port), ((EditText) server.findViewById(R.id.preference_server_port)).getText().toString());
        // The tab screen from the earlier login is finishing because of the logout.
        assertTrue(tabs.isFinishing());

        // Saved: the login that follows opens the link's alert
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The settings close and the linked login screen comes back to the front, as Android
        // returns to it.
        settings.pause().stop().destroy();
        linked.restart().start().resume();
        TabActivity opened = AppTestSupport.logIn(linked, "admin", "password").get();
        // Alert id 3 from the link survived the settings round trip and the new login.
        assertEquals("3", opened.getCurrentAlertDetailId());
    }

    @Test
    public void theLinksEngineDetailsOpenOnlyOnceInTheSettings() throws Exception {
        deliver(login, "ALERT/otherhost:9444?3");
        click(dialog(login.get(), "changeServer"), AlertDialog.BUTTON_POSITIVE);
        ActivityController<ApplicationSettingsActivity> settings = AppTestSupport.startedActivity(login.get(), ApplicationSettingsActivity.class);
        // Cancels the prefilled server dialog, which must not be shown again after the round trip
        // through the logging settings.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // To the logging settings and back
        AppTestSupport.clickPreference(SettingsTestSupport.preferences(settings.get()), "settingsLogging");
        settings.pause().stop().restart().start().resume();
        assertEquals(null, AppTestSupport.shownDialog());
    }

    @Test
    public void onlyActionHostAndPortMakeALink() throws Exception {
        // A missing host, a missing port and an extra port part each fail to parse as a link.
        for (String notALink : new String[] {"ALERT", "ALERT/localhost?3", "ALERT/localhost:" + engine.port + ":1?3"}) {
            deliver(login, notALink);
            // The count is compared with dialogsBefore directly, so any dialog at all fails, the
            // change-server question included.
            assertEquals(notALink, dialogsBefore, ShadowDialog.getShownDialogs().size());
            assertTrue(startedNothing(login));
        }
        // The port is compared as written
        deliver(login, "ALERT/localhost:0" + engine.port + "?3");
        // The leading zero makes the port string differ from the saved one, so the change-server
        // question is expected.
        dialog(login.get(), "changeServer");
    }

    /** Delivers a launch link to the login screen on top (singleTop), as Android does. */
    private static void deliver(ActivityController<LoginActivity> login, String pathAndQuery) {
        // Pause, newIntent, resume is the order a singleTop activity goes through when a link
        // arrives.
        login.pause();
        login.newIntent(link(pathAndQuery));
        login.resume();
        // Runs queued main-looper work, so dialogs or starts the link causes exist before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a new LoginActivity with a launch link, as Android does when another screen is on top. */
    private static ActivityController<LoginActivity> open(String pathAndQuery) {
        // setup() takes the new activity through create, start and resume, with the link as its
        // launch intent.
        return Robolectric.buildActivity(LoginActivity.class, link(pathAndQuery)).setup();
    }

    private static Intent link(String pathAndQuery) {
        // The authority is always open; pathAndQuery supplies the rest, as in ALERT/host:port?3.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("enginemonitor://open/" + pathAndQuery));
    }
}
