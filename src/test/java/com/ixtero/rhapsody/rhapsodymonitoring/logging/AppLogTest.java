/*
 * Tests AppLog through its static methods. setUp clears the context AppLog remembers and restarts
 * the data service, and the stored level takes effect at that start. written() logs one line per
 * level and reads back which ones appear, turning the active level into a short string to compare.
 * The second test writes megabyte lines to push the log past its file size limit.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's log: the level stored in the settings, which lines each level writes, the size limit
 * of its files and clearing it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Before
    public void setUp() throws Exception {
        // AppLog keeps the first context it is given; each test has a new application
        Field context = AppLog.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // The receiver is null because the field is static.
        context.set(null, null);
        start();
    }

    /** Starts the app's data service afresh, as a new process does. */
    private static void start() throws Exception {
        AppTestSupport.resetApp();
        DataServiceImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void storeLevel(String level) {
        // commit writes synchronously, so the start() that follows reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settingsLogLevel", level).commit();
    }

    /** Logs a line at each level, each naming its level and the given mark; returns the levels written. */
    private static String written(String mark) {
        AppLog.e("error " + mark);
        AppLog.w("warning " + mark);
        AppLog.i("info " + mark);
        AppLog.d("debug " + mark);
        AppLog.v("verbose " + mark);
        StringBuilder written = new StringBuilder();
        for (String level : new String[] {"error", "warning", "info", "debug", "verbose"}) {
            // Matching on "level mark" ignores lines from earlier calls with other marks. For
            // example, if only error and warning appear, the result is "error warning" once the
            // trailing space is trimmed.
            if (AppLog.getLogs().contains(level + " " + mark)) {
                written.append(level).append(' ');
            }
        }
        return written.toString().trim();
    }

    @Test
    public void theStoredLevelIsAppliedAtStartAndDecidesWhichLinesAreWritten() throws Exception {
        // With no stored level only errors are written; "High" writes all but verbose, "all"
        // writes everything, and "Low" writes errors only.
        assertEquals("error", written("unset"));
        storeLevel("High");
        start();
        assertEquals("error warning info debug", written("high"));
        storeLevel("all");
        start();
        assertEquals("error warning info debug verbose", written("all"));
        storeLevel("Low");
        start();
        assertEquals("error", written("low"));
    }

    @Test
    public void theLogKeepsOnePreviousFileBeyondItsSizeLimitAndClearingEmptiesBoth() throws Exception {
        // One million and forty-eight thousand NUL characters become 'x', making each line over a
        // megabyte of text.
        String megabyte = new String(new char[1024 * 1024]).replace('\0', 'x');
        for (String mark : new String[] {"first", "second", "third"}) {
            AppLog.e(mark + megabyte);
        }
        AppLog.e("fourth");
        String logs = AppLog.getLogs();
        // After three large lines the log still reads back in writing order across the files it
        // keeps.
        assertTrue(logs.indexOf("first") < logs.indexOf("third") && logs.indexOf("third") < logs.indexOf("fourth"));
        // The file ending in .0 stays under 1000 bytes, so none of the large lines is left in it.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("rhapsodymobilelogs.log.0").length() < 1000);

        for (String mark : new String[] {"fifth", "sixth", "seventh"}) {
            AppLog.e(mark + megabyte);
        }
        logs = AppLog.getLogs();
        // Three more large lines push "first" out, because only one previous file is kept, yet
        // "fourth" is still there.
        assertFalse(logs.contains("first"));
        assertTrue(logs.contains("fourth") && logs.contains("seventh"));

        AppLog.clearLogs();
        logs = AppLog.getLogs();
        assertFalse(logs.contains("seventh"));
        assertTrue(logs.contains("Application and Device Info"));
        // After clearing, the log holds exactly one device-info header; equal indexOf and
        // lastIndexOf prove there is no second copy.
        assertEquals(logs.indexOf("Application and Device Info"), logs.lastIndexOf("Application and Device Info"));
    }
}
