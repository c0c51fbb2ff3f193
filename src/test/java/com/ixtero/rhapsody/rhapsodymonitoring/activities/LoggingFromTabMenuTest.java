/*
 * Checks that the tab screen's settings menu leads to the same logging settings that the
 * application settings reach, after a full login. The engine lives in try-with-resources, so it
 * closes even when an assertion fails.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The logging settings' other entry: the user settings that the tab screen's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingFromTabMenuTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void theUserSettingsOpenTheLoggingSettings() throws Exception {
        try (AppTestSupport.Engine engine = AppTestSupport.Engine.start("selfsigned")) {
            TabActivity tabs = AppTestSupport.logIn(AppTestSupport.launchWithEngine(engine), "admin", "password").get();
            shadowOf(tabs).clickMenuItem(R.id.menu_settings);
            UserSettingsActivity settings = AppTestSupport.startedActivity(tabs, UserSettingsActivity.class).get();
            AppTestSupport.clickPreference(SettingsTestSupport.preferences(settings), "settingsLogging");
            LoggingSettingsActivity logging = AppTestSupport.startedActivity(settings, LoggingSettingsActivity.class).get();
            // setUp reset the app, and a reset app shows Low, so this summary shows that the
            // screen read the stored level when opened from this path.
            assertEquals("Current log level: Low",
                    SettingsTestSupport.preferences(logging).findPreference("settingsLogLevel").getSummary().toString());
        }
    }
}
