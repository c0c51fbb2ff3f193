package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertFalse;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.AbstractActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: logging out after the inactivity period. The app reads the wall clock, so a test moves
 * the time of the last interaction back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityTest extends TabsTestBase {

    /** As if the last interaction had been the given number of minutes ago. */
    static void inactiveFor(Object activity, int minutes) throws Exception {
        Class<?> type = activity instanceof AbstractActivity ? AbstractActivity.class : activity.getClass();
        Field last = type.getDeclaredField("lastUserActivity");
        last.setAccessible(true);
        last.set(activity, new Date(new Date().getTime() - minutes * 60000L));
    }

    @Test
    public void theTabsLogOutAfterTheInactivityPeriod() throws Exception {
        logInAs("admin");
        // The user leaves the app and comes back after 16 minutes (the default period is 15)
        tabsController.pause().stop();
        inactiveFor(tabs, 16);
        tabsController.restart().start().resume();
        waitFor("the tabs to log out", new Callable<Boolean>() {
            public Boolean call() {
                return tabs.isFinishing();
            }
        });
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }
}
