package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.MonitoringData;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Logging in to the engine stand-in from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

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
    public void logsInTrustingTheSelfSignedCertificateAndReachesTheDashboard() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
        AppTestSupport.setUpEngine(login, "localhost", String.valueOf(engine.port));

        AppTestSupport.tapLogin(login.get(), "admin", "password");
        AppTestSupport.waitForDialog(login.get(), "showServerTrust");
        AppTestSupport.screenshot(AppTestSupport.shownDialog().getWindow().getDecorView(), new File("target/screenshots/trust.png"));
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "security");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        final TabActivity tabs = AppTestSupport.startedActivity(login.get(), TabActivity.class).get();
        final ListView counts = (ListView) tabs.findViewById(R.id.monitoring_list);
        AppTestSupport.waitFor("the dashboard's counts", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ((MonitoringData) counts.getItemAtPosition(3)).getDisplayNumber() >= 0
                        && ((MonitoringData) counts.getItemAtPosition(0)).getDisplayNumber() >= 0;
            }
        });
        AppTestSupport.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/dashboard.png"));
        assertEquals("localhost:" + engine.port, ((TextView) tabs.findViewById(R.id.monitoring_server_address)).getText().toString());
    }
}
