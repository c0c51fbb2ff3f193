/*
 * Exercises the logging settings screen reached through the login screen's application settings,
 * with external storage mounted. setUp builds that path for each test and leaves the
 * LoggingSettingsActivity and its PreferenceFragment in fields. The helpers click menu items, pick
 * a log level from its dialog, run an export and read gzip files back. Every check compares what
 * the screen shows or writes with AppLog.getLogs(): the level filters what reaches the log,
 * viewing shows and refreshes it, and email and export write gzip copies of the whole log into the
 * logs folder. Read-only or removed storage must be reported, and must stop the email chooser.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The logging settings from the application settings: the log level, viewing, emailing and
 * exporting the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoggingSettingsTest {

    private LoggingSettingsActivity logging;
    private PreferenceFragment preferences;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // AppLog keeps the first context it is given; each test has a new application
        Field context = AppLog.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // Setting the static field to null lets AppLog take this test's application context.
        context.set(null, null);
        // The email and export files need mounted storage; the last test changes this state
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<LoginActivity> login = AppTestSupport.launchApp();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitForDialog(login.get(), "welcomeMessage");
        AppTestSupport.setUpEngine(login, "engine.test", "8444");
        PreferenceFragment settings = SettingsTestSupport.openSettings(login);
        AppTestSupport.clickPreference(settings, "settingsLogging");
        logging = AppTestSupport.startedActivity(settings.getActivity(), LoggingSettingsActivity.class).get();
        preferences = SettingsTestSupport.preferences(logging);
    }

    /**
     * Builds the activity's options menu into a RoboMenu and selects the item whose title equals
     * the given string. The activity's own handlers run, and no menu is drawn.
     */
    private static void clickMenu(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem(activity.getString(title)));
    }

    /**
     * Reads a whole gzip file back as text, using the platform's default charset.
     */
    private static String gunzip(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new String(in.readAllBytes());
        }
    }

    private File logsFolder() {
        // The folder that the email and export files go to, under the app's external files
        // directory.
        return new File(logging.getExternalFilesDir(null), "logs");
    }

    /**
     * Clicks the level preference, picks the list item at index in its dialog, then idles the main
     * looper so the choice is applied before the caller asserts.
     */
    private void chooseLogLevel(int index) {
        AppTestSupport.clickPreference(preferences, "settingsLogLevel");
        shadowOf((AlertDialog) AppTestSupport.shownDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLogLevelSetsTheLogsLevelAndTheSummary() throws Exception {
        // Index 2 is All, so a verbose line reaches the log.
        chooseLogLevel(2);
        AppLog.v("verbose line");
        assertEquals("Current log level: All", preferences.findPreference("settingsLogLevel").getSummary().toString());
        assertTrue(AppLog.getLogs().contains("verbose line"));
        AppTestSupport.screenshot(logging.getWindow().getDecorView(), new File("target/screenshots/logging-settings.png"));

        // Index 0 is Low, so a debug line is filtered out.
        chooseLogLevel(0);
        AppLog.d("debug line");
        assertEquals("Current log level: Low", preferences.findPreference("settingsLogLevel").getSummary().toString());
        assertFalse(AppLog.getLogs().contains("debug line"));
    }

    @Test
    public void viewLogsShowsTheLogAndRefreshesAndClearsIt() throws Exception {
        AppLog.e("before opening");
        AppTestSupport.clickPreference(preferences, "settingsViewLogs");
        ViewLogsActivity view = AppTestSupport.startedActivity(logging, ViewLogsActivity.class).get();
        TextView text = (TextView) view.findViewById(R.id.logs_text);
        // The screen shows exactly what AppLog holds when it opens.
        assertEquals(AppLog.getLogs(), text.getText().toString());
        assertTrue(text.getText().toString().contains("before opening"));
        AppTestSupport.screenshot(view.getWindow().getDecorView(), new File("target/screenshots/view-logs.png"));

        // A line logged after opening shows up only once Refresh is chosen.
        AppLog.e("after opening");
        clickMenu(view, R.string.menu_logs_refresh);
        assertTrue(text.getText().toString().contains("after opening"));

        // Clear removes the logged lines, but the text still holds the Application and Device Info
        // part.
        clickMenu(view, R.string.menu_logs_clear);
        assertFalse(text.getText().toString().contains("opening"));
        assertTrue(text.getText().toString().contains("Application and Device Info"));
    }

    @Test
    public void sendLogsByEmailWritesTheAttachmentAndStartsAChooserCarryingIt() throws Exception {
        // Clicking the email item writes the attachment before the click returns, so the file can
        // be read right after.
        AppTestSupport.clickPreference(preferences, "settingsSendLogByEmail");

        File attachment = new File(logsFolder(), "rhapsodyMobileLogs.log.gz");
        // The attachment holds the entire current log.
        assertEquals(AppLog.getLogs(), gunzip(attachment));
        Intent chooser = shadowOf(logging).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT, and its stream is a file Uri pointing
        // at the attachment.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(attachment), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exportWritesTheLogAfterItsConfirmationAndTellsTheResult() throws Exception {
        AppTestSupport.clickPreference(preferences, "settingsExportLog");
        // Cancelling the confirmation writes no file.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        File exported = new File(logsFolder(), "rhapsodyMobileLogs-exported.log.gz");
        assertFalse(exported.exists());

        AppTestSupport.clickPreference(preferences, "settingsExportLog");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming writes the whole log and then shows the success message.
        assertEquals(AppLog.getLogs(), gunzip(exported));
        assertEquals(logging.getString(R.string.exception_logging_export_success_message),
                shadowOf((AlertDialog) AppTestSupport.shownDialog()).getMessage().toString());
    }

    /**
     * Runs a confirmed export, returns the message of the result dialog, and closes that dialog
     * with its neutral button so the next export starts with no dialog showing.
     */
    private String export() {
        AppTestSupport.clickPreference(preferences, "settingsExportLog");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        String told = shadowOf((AlertDialog) AppTestSupport.shownDialog()).getMessage().toString();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        return told;
    }

    @Test
    public void eachGzipFileHoldsTheWholeLogOfItsMomentAndUnusableStorageIsTold() throws Exception {
        File exported = new File(logsFolder(), "rhapsodyMobileLogs-exported.log.gz");
        // The exported file keeps the log of its moment: a line logged afterwards goes only into
        // the email file, which is written anew on each send.
        export();
        String logs = AppLog.getLogs();
        AppLog.e("after the export");
        AppTestSupport.clickPreference(preferences, "settingsSendLogByEmail");
        assertEquals(logs, gunzip(exported));
        assertTrue(gunzip(new File(logsFolder(), "rhapsodyMobileLogs.log.gz")).contains("after the export"));
        // A second export overwrites the exported file with the current log.
        export();
        assertEquals(AppLog.getLogs(), gunzip(exported));

        // Drops the recorded starts, so the final null check sees only what happens with unusable
        // storage.
        shadowOf(logging).clearNextStartedActivities();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage gives its own message.
        assertEquals(logging.getString(R.string.exception_logging_media_read_only_message), export());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage gives the unable-to-read-or-write message.
        assertEquals(logging.getString(R.string.exception_logging_media_unable_to_read_write_message), export());
        AppTestSupport.clickPreference(preferences, "settingsSendLogByEmail");
        // With storage removed, emailing starts no chooser.
        assertEquals(null, shadowOf(logging).getNextStartedActivity());
    }
}
