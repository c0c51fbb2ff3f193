/*
 * Checks the dashboard after an admin logs in. It covers the engine address and user name, the
 * four counts in the monitoring list (escalations, alarms, warnings and error-queue messages) and
 * the last-updated line. It then checks that tapping a row opens the alert list scrolled to that
 * severity, or the error queue tab.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1: the dashboard after logging in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTabTest extends TabsTestBase {

    @Test
    public void showsTheEnginesCountsAndOpensTheirSections() throws Exception {
        logInAs("admin");
        screenshot("dashboard");

        // The engine's port is known only once it has started, so the expected address is built
        // from engine.port.
        assertEquals("localhost:" + engine.port, text(R.id.monitoring_server_address));
        assertEquals("Logged in as admin", text(R.id.monitoring_username));
        // Not dismissed: escalations 1 and 6; alarms 2, 4 and 8; warnings 3, 5 and 9 (7 is dismissed)
        assertEquals(2, dashboardCount(0));
        assertEquals(3, dashboardCount(1));
        assertEquals(3, dashboardCount(2));
        // Index 3 is the error-queue count: the 32 messages the engine holds.
        assertEquals(32, dashboardCount(3));
        assertTrue(text(R.id.lastUpdated_text).startsWith(tabs.getString(R.string.common_last_updated)));

        tapRow((ListView) tabs.findViewById(R.id.monitoring_list), 1);
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertListTab);
        assertEquals(tabs.getString(R.string.alertlist_screen_label), tabs.getTitle().toString());
        screenshot("alertlist-alarms");
        // The list starts at the alarms' header, after the two escalations
        assertEquals(3, alertList().getFirstVisiblePosition());

        // Returning through goToTab and idle() lets the dashboard list show again before row 3,
        // the error-queue row, is tapped.
        tabs.goToTab(TabActivity.TAB_DASHBOARD);
        idle();
        tapRow((ListView) tabs.findViewById(R.id.monitoring_list), 3);
        assertTrue(tabs.getCurrentTabFragment() instanceof ErrorQueueTab);
    }
}
