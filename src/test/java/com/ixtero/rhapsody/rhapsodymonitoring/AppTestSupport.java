/*
 * Helpers shared by the app's Robolectric tests. Engine runs the engine in a separate process, and
 * its close waits for the app's last calls first. resetApp stops polling threads and clears
 * singletons between tests. waitFor and callsDone idle the main looper so AsyncTask results run.
 * The navigation helpers chain: launchWithEngine launches the app and sets the engine up, then
 * logIn walks the login dialogs until TabActivity starts. screenshot draws a view to a PNG file.
 */
package com.ixtero.rhapsody.rhapsodymonitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.ApplicationSettingsActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.KeyStoreManagerImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicecastore.AndroidCAStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers: a fresh app state for each test, waiting for the engine's answers while the main
 * looper runs, and screenshots of what shows.
 */
public final class AppTestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private AppTestSupport() {
    }

    /**
     * The engine stand-in (stubs/engine), started in its own JVM on a free port with a copy of its
     * data file that a test may change while it runs.
     */
    public static final class Engine implements AutoCloseable {
        /**
         * Parsed from the engine's output, because the engine is asked for port 0 and reports the
         * one it got.
         */
        public final int port;
        public final File workDir;
        public final File dataFile;
        private final Process process;

        private Engine(Process process, int port, File workDir, File dataFile) {
            this.process = process;
            this.port = port;
            this.workDir = workDir;
            this.dataFile = dataFile;
        }

        /**
         * Starts it with the given certificate kind (selfsigned, selfsigned2, expired, ca,
         * ca-otherhost) and further options; returns once it listens.
         */
        public static Engine start(String cert, String... options) throws Exception {
            // A fresh temporary directory per engine. The data file is a copy, so changes made in
            // a test never touch the file under stubs/engine.
            File workDir = Files.createTempDirectory("engine").toFile();
            File dataFile = new File(workDir, "engine-data.txt");
            Files.copy(new File("stubs/engine/engine-data.txt").toPath(), dataFile.toPath());
            // Runs Engine.java as a source file with the same JVM running the tests. The fixed
            // options come first.
            List<String> command = new ArrayList<String>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.security.properties=stubs/engine/java.security", "stubs/engine/Engine.java",
                    "--port", "0", "--data", dataFile.getPath(), "--cert", cert, "--workdir", workDir.getPath()));
            // Extra options follow the fixed ones.
            command.addAll(Arrays.asList(options));
            // Standard error is merged into standard output, so the listening line can appear on
            // either and one reader covers both.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = out.readLine()) != null) {
                Matcher listening = Pattern.compile("listening on https://localhost:(\\d+)/").matcher(line);
                if (listening.find()) {
                    // Reading continues in the background once the port is known, so the process
                    // never blocks on its output.
                    drain(out);
                    return new Engine(process, Integer.parseInt(listening.group(1)), workDir, dataFile);
                }
            }
            // Reached when the output ends, because the process exited before reporting a port.
            throw new IllegalStateException("The engine stand-in did not start");
        }

        /**
         * Keeps reading the engine's output so that it never blocks on a full pipe.
         */
        private static void drain(final BufferedReader out) {
            Thread drain = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (out.readLine() != null) {
                            // discarded
                        }
                    } catch (IOException e) {
                        // the engine has stopped
                    }
                }
            });
            // A daemon thread, so a stuck reader never keeps the test JVM alive.
            drain.setDaemon(true);
            drain.start();
        }

        @Override
        public void close() throws Exception {
            // The app's polling ends and its last calls finish while the engine still answers, so
            // that no result of this test reaches the next one
            stopPolling();
            waitFor("the app's last calls", 20000, new Callable<Boolean>() {
                public Boolean call() {
                    return callsDone();
                }
            });
            // Waits for the process to exit after destroy, so the next test can't meet the old
            // engine.
            process.destroy();
            process.waitFor();
        }
    }

    /**
     * The data service is a process-wide singleton that keeps the first context it was given;
     * Robolectric gives every test a new application, so the singleton is dropped between tests.
     */
    public static void resetApp() throws Exception {
        // Installed again for each test, because each test gets a new application.
        AndroidCAStoreProvider.install();
        // The previous test's data service may still poll its engine
        stopPolling();
        // Each class must declare a static field named "instance", or getDeclaredField throws
        // NoSuchFieldException. Setting it to null drops the instance kept from the previous test.
        for (Class<?> singleton : new Class<?>[] {DataServiceImpl.class, KeyStoreManagerImpl.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void stopPolling() {
        // Matched by thread name suffix only. interrupt asks each thread to stop and does not wait
        // for it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("PollingService")) {
                thread.interrupt();
            }
        }
    }

    /**
     * Idles the main looper until the condition holds, so that AsyncTask results and posted work
     * run, for at most the given time.
     */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Example: millis 20000 allows about twenty seconds, checked in 50 ms steps.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition that holds after the first idle succeeds
            // even with millis 0.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** True when no call of the app is pending, after running the results posted so far. */
    public static boolean callsDone() {
        // On this platform the declared Executor is a ThreadPoolExecutor, which exposes active and
        // queued counts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Anything running or queued means calls are still pending, with no need to idle.
        if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()) {
            return false;
        }
        // A task posts its result before the pool counts it done: that result may start the next call
        shadowOf(Looper.getMainLooper()).idle();
        // Checked again after idling, because a result run by the idle may have queued the next
        // call.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /**
     * Launches the app as the launcher does: the manifest's launcher activity, with its intent.
     */
    public static ActivityController<LoginActivity> launchApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Uses LoginActivity with the launcher's own intent, so the activity sees the same extras
        // and action it gets at a real launch.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /**
     * Starts, through Robolectric, the activity that the given one asked to start last.
     */
    public static <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so a second call for the same start finds
        // nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // When nothing was started the message shows "null" as the intent.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, not " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /**
     * Clicks a button of the dialog on top and lets the main looper run what follows.
     */
    public static void clickDialogButton(int whichButton) {
        // Idle first so a dialog that was just requested is showing; idle after the click so its
        // handlers run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) shownDialog()).getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the preference with the given key on a settings screen, as a tap on its row does.
     */
    public static void clickPreference(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        // Rows are found by identity in the root adapter, because onItemClick takes a position.
        // Null parent and view are passed as the screen's handler receives them.
        for (int position = 0; position < screen.getRootAdapter().getCount(); position++) {
            if (screen.getRootAdapter().getItem(position) == preference) {
                screen.onItemClick(null, null, position, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Also reached when the key is unknown and findPreference finds nothing.
        throw new AssertionError("No preference " + key);
    }

    /**
     * From the login screen showing the welcome message (no engine set up yet), opens the
     * application settings with the welcome message's Settings button, saves the engine's address
     * in the engine entry and goes back to the login screen.
     */
    public static void setUpEngine(ActivityController<LoginActivity> login, String host, String port) {
        // The welcome message's neutral button opens the settings.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        ActivityController<ApplicationSettingsActivity> settings = startedActivity(login.get(), ApplicationSettingsActivity.class);
        // The login activity is paused and stopped, as happens when another activity covers it.
        login.pause().stop();
        // The settings fragment sits in the activity's content view.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        clickPreference(fragment, "settingsServerDetails");
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.preference_server_url)).setText(host);
        ((EditText) dialog.findViewById(R.id.preference_server_port)).setText(port);
        // The positive button saves the host and port.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        settings.pause().stop().destroy();
        // Restart, start and resume bring the login screen back as returning from settings does,
        // so it picks up the saved engine.
        login.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the app, accepts the licence and sets the engine up through the settings screen.
     */
    public static ActivityController<LoginActivity> launchWithEngine(Engine engine) throws Exception {
        ActivityController<LoginActivity> login = launchApp();
        // The first dialog at launch is the licence; its positive button accepts it.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForDialog(login.get(), "welcomeMessage");
        setUpEngine(login, "localhost", String.valueOf(engine.port));
        return login;
    }

    /**
     * Logs in from the login screen: trusts the engine's certificate and agrees to the security
     * reminder where they show, and returns the tab screen that opens.
     */
    public static ActivityController<TabActivity> logIn(final ActivityController<LoginActivity> login, String username, String password)
            throws Exception {
        tapLogin(login.get(), username, password);
        // A one-slot array lets the anonymous Callable report which dialog it found.
        final String[] next = new String[1];
        while (true) {
            waitFor("the login's next step", 20000, new Callable<Boolean>() {
                public Boolean call() {
                    // Server trust is checked before the security reminder, so the trust dialog is
                    // handled first when both exist.
                    for (String tag : new String[] {"showServerTrust", "security"}) {
                        DialogFragment dialog = (DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag(tag);
                        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                            next[0] = tag;
                            return true;
                        }
                    }
                    // With no dialog showing, the step is done once an activity start is pending.
                    // peek does not consume the intent, so startedActivity can still take it.
                    next[0] = null;
                    return shadowOf(login.get()).peekNextStartedActivity() != null;
                }
            });
            if (next[0] == null) {
                // Fails through startedActivity if the pending start is not TabActivity, for
                // example after a failed login.
                return startedActivity(login.get(), TabActivity.class);
            }
            // Accepts the dialog, then loops, because the trust dialog may be followed by the
            // security reminder.
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
    }

    /**
     * Fills the login form and taps Login.
     */
    public static void tapLogin(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // Clicks the Login view directly.
        login.findViewById(R.id.login).performClick();
    }

    /**
     * Waits until the activity shows the dialog that it adds under the given tag, for example
     * after the engine's answer to a login, and returns it.
     */
    public static DialogFragment waitForDialog(final FragmentActivity activity, final String tag) throws Exception {
        waitFor("the " + tag + " dialog", 20000, new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                // Added and showing both count: a fragment whose dialog isn't shown yet keeps
                // waiting.
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        // Looked up again after waiting, because the Callable can't hand the fragment back.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The dialog on top, if one shows.
     */
    public static Dialog shownDialog() {
        // The latest dialog may already be dismissed, so it is returned only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Draws the view into a PNG file (needs Robolectric's native graphics mode).
     */
    public static void screenshot(View view, File file) throws Exception {
        // A view that was never laid out is measured at exactly 480 wide and at most 800 high.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Sized from the view's current bounds, so the PNG matches its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the folder so the first screenshot does not fail on a missing directory.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so a failed compress still releases the file.
            out.close();
        }
    }
}
