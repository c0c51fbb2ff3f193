/*
 * Tests the tab screen's options menu: its four items, refresh reloading the dashboard, the
 * settings screen's auto-update and inactivity periods, help, and logout. The settings test also
 * checks how the chosen inactivity period affects the timeout check. Each test logs in as admin.
 * It then picks an item by id with menu() and, where the item starts an activity, gets that
 * activity from startedActivity to drive it directly.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.UserSettingsActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.help.HelpActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Job 5: the tab screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends TabsTestBase {

    @Test
    public void refreshReloadsTheCurrentTab() throws Exception {
        logInAs("admin");
        // A RoboMenu filled through onCreateOptionsMenu lets the items be counted and their titles
        // read without an action bar.
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        assertEquals(tabs.getString(R.string.menu_refresh), menu.findItem(R.id.menu_refresh).getTitle());

        // Alert 9 changes from a warning to an escalation, so after the refresh escalations go
        // from 2 to 3 and warnings from 3 to 2.
        editEngineData("alert 9 ROUTE_IDLE_TIME_EXCEEDS_THRESHOLD WARNING ACTIVE", "alert 9 ROUTE_IDLE_TIME_EXCEEDS_THRESHOLD ESCALATION ACTIVE");
        menu(R.id.menu_refresh);
        waitFor("three escalations", new Callable<Boolean>() {
            public Boolean call() {
                return dashboardCount(0) == 3 && dashboardCount(2) == 2;
            }
        });
    }

    @Test
    public void settingsShowTheChosenPeriodsWhichTheTimeoutThreadUses() throws Exception {
        logInAs("admin");
        menu(R.id.menu_settings);
        ActivityController<UserSettingsActivity> settings = AppTestSupport.startedActivity(tabs, UserSettingsActivity.class);
        // The tabs are paused and stopped, as they would be while the settings screen covers them.
        tabsController.pause().stop();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Updates every 1 Minute", fragment.findPreference("settingsAutoPref").getSummary().toString());
        assertEquals("Logs out when inactive for 15 Minutes", fragment.findPreference("settingsInactivePref").getSummary().toString());

        AppTestSupport.clickPreference(fragment, "settingsAutoPref");
        // Item 0 of the auto-update list and item 2 of the inactivity list are 30 seconds and one
        // hour, as the summaries below confirm.
        shadowOf((AlertDialog) AppTestSupport.shownDialog()).clickOnItem(0);
        AppTestSupport.clickPreference(fragment, "settingsInactivePref");
        shadowOf((AlertDialog) AppTestSupport.shownDialog()).clickOnItem(2);
        idle();
        AppTestSupport.screenshot(settings.get().getWindow().getDecorView(), new File("target/screenshots/usersettings.png"));
        assertEquals("Updates every 30 Seconds", fragment.findPreference("settingsAutoPref").getSummary().toString());
        assertEquals("Logs out when inactive for 1 Hour", fragment.findPreference("settingsInactivePref").getSummary().toString());
        // The parse helpers read the saved preferences back in milliseconds: 30 seconds is 30000
        // and one hour is 3600000.
        assertEquals(30000, DataServiceUtils.parseAutoUpdateSetting(tabs));
        assertEquals(3600000, DataServiceUtils.parseInactivitySetting(tabs));

        // Back on the tabs after 20 minutes without interaction: within the new hour, still logged in
        settings.pause().stop().destroy();
        // Twenty minutes exceeds the default 15 but not the newly chosen 60, so the tabs must stay
        // open.
        InactivityTest.inactiveFor(tabs, 20);
        tabsController.restart().start().resume();
        // The looper is run twice around a short sleep so that any logout posted on resume would
        // have happened before the assertions.
        idle();
        Thread.sleep(300);
        idle();
        assertFalse(tabs.isFinishing());
        assertTrue(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }

    @Test
    public void helpOpensTheHelpScreen() throws Exception {
        logInAs("admin");
        menu(R.id.menu_help);
        ActivityController<HelpActivity> help = AppTestSupport.startedActivity(tabs, HelpActivity.class);
        assertEquals(tabs.getString(R.string.help_screen_label), help.get().getTitle().toString());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        logInAs("admin");
        // Logout finishes the tabs and clears the shared login state.
        menu(R.id.menu_logout);
        waitFor("the tabs to close", new Callable<Boolean>() {
            public Boolean call() {
                return tabs.isFinishing();
            }
        });
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }
}
