/*
 * Tests the inactivity logout on the tab screen and at the login screen's security reminder.
 * inactiveFor sets an activity's private lastUserActivity field, by reflection, to a time the
 * given number of minutes in the past. The tests then either cycle the activity's lifecycle or
 * wait past the reminder watcher's 30 second check, so the app compares that time with its
 * inactivity period. Each test then checks whether the shared login service still reports a
 * logged-in user.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.AbstractActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: logging out after the inactivity period, on the tabs and at the login's security reminder. The app reads the wall clock, so a test moves
 * the time of the last interaction back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityTest extends TabsTestBase {

    /** As if the last interaction had been the given number of minutes ago. */
    static void inactiveFor(Object activity, int minutes) throws Exception {
        // getDeclaredField does not search superclasses, so for an AbstractActivity subclass the
        // field is looked up on AbstractActivity; any other object must declare it itself.
        Class<?> type = activity instanceof AbstractActivity ? AbstractActivity.class : activity.getClass();
        Field last = type.getDeclaredField("lastUserActivity");
        last.setAccessible(true);
        // The arithmetic is done in long because of 60000L: 16 minutes gives 960000 milliseconds
        // subtracted from the current time.
        last.set(activity, new Date(new Date().getTime() - minutes * 60000L));
    }

    @Test
    public void theTabsLogOutAfterTheInactivityPeriod() throws Exception {
        logInAs("admin");
        // The user leaves the app and comes back after 16 minutes (the default period is 15)
        tabsController.pause().stop();
        // The time is moved back while the tabs are stopped, so the check on resume sees 16
        // minutes against the 15 minute period.
        inactiveFor(tabs, 16);
        tabsController.restart().start().resume();
        waitFor("the tabs to log out", new Callable<Boolean>() {
            public Boolean call() {
                return tabs.isFinishing();
            }
        });
        // Logging out also clears the session in the shared data service.
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }

    @Test
    public void theSecurityReminderIsDismissedAfterTheInactivityPeriod() throws Exception {
        // A self-signed engine makes login first ask for server trust and then, once that is
        // accepted, show the security reminder.
        engine = AppTestSupport.Engine.start("selfsigned");
        login = AppTestSupport.launchWithEngine(engine);
        AppTestSupport.tapLogin(login.get(), "admin", "password");
        AppTestSupport.waitForDialog(login.get(), "showServerTrust");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "security");

        // The reminder's watcher checks every 30 seconds
        inactiveFor(login.get(), 16);
        // Forty seconds covers one 30 second watcher cycle with some margin.
        AppTestSupport.waitFor("the reminder to be dismissed", 40000, new Callable<Boolean>() {
            public Boolean call() {
                return login.get().getSupportFragmentManager().findFragmentByTag("security") == null;
            }
        });
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
        // No further activity is started, so the dismissed reminder does not lead on to the tabs.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void theConfirmedSecurityReminderLogsNoOneOut() throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned");
        login = AppTestSupport.launchWithEngine(engine);
        // A first login: the reminder shows and is confirmed
        tabs = AppTestSupport.logIn(login, "admin", "password").get();
        // Although the reminder was confirmed, the login activity is marked inactive; the session
        // must survive the watcher's next check.
        inactiveFor(login.get(), 16);
        // Past the reminder watcher's next check, 30 seconds after it started
        long end = System.currentTimeMillis() + 32000;
        // The loop keeps running main-looper work with idle() while real time passes, so anything
        // posted during those 32 seconds runs before the assertion.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }
}
