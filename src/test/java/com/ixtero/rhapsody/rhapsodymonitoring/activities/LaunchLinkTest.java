package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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

/**
 * Job 4, launch links: LoginActivity started with a link to an alert or the error queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchLinkTest {

    private AppTestSupport.Engine engine;
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        engine = AppTestSupport.Engine.start("selfsigned");
        login = AppTestSupport.launchWithEngine(engine);
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    @Test
    public void linksToTheSavedEngineOpenTheAlertOrTheErrorQueue() throws Exception {
        // Logged out: the link waits for the login
        ActivityController<LoginActivity> linked = open("ALERT/localhost:" + engine.port + "?3");
        assertTrue(startedNothing(linked));
        final TabActivity tabs = AppTestSupport.logIn(linked, "admin", "password").get();
        assertTrue(tabs.getCurrentTabActivity() instanceof AlertDetailsTab);
        waitUntil("alert 3's details", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) tabs.findViewById(R.id.alertDetailDescription)).getText().toString().contains("CPU usage");
            }
        });
        AppTestSupport.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/link-alert.png"));

        // Logged in: the link opens the tabs at once
        linked = open("ERRORQUEUE/LOCALHOST:" + engine.port);
        TabActivity queue = AppTestSupport.startedActivity(linked.get(), TabActivity.class).get();
        assertTrue(queue.getCurrentTabActivity() instanceof ErrorQueueTab);
    }

    @Test
    public void linkToAnotherEngineAsksToChangeServer() throws Exception {
        AppTestSupport.logIn(login, "admin", "password");
        ActivityController<LoginActivity> linked = open("ALERT/otherhost:9444?3");
        Dialog change = dialog(linked.get(), "changeServer");
        shot(change, "link-change-server");
        click(change, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(startedNothing(linked));
        linked.pause().resume();
        assertEquals(null, linked.get().getSupportFragmentManager().findFragmentByTag("changeServer"));

        linked = open("ALERT/otherhost:9444?3");
        click(dialog(linked.get(), "changeServer"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
        ApplicationSettingsActivity settings = AppTestSupport.startedActivity(linked.get(), ApplicationSettingsActivity.class).get();
        Dialog server = AppTestSupport.shownDialog();
        assertEquals("otherhost", ((EditText) server.findViewById(R.id.preference_server_url)).getText().toString());
        assertEquals("9444", ((EditText) server.findViewById(R.id.preference_server_port)).getText().toString());
        shot(server, "link-settings");
    }

    /** Starts LoginActivity as a launch link with the given path and query does. */
    private static ActivityController<LoginActivity> open(String pathAndQuery) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("enginemonitor://open/" + pathAndQuery));
        return Robolectric.buildActivity(LoginActivity.class, link).setup();
    }
}
