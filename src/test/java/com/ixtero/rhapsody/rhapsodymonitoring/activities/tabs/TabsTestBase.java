/*
 * Drives the app from login into TabActivity and gives subclasses helpers that poll the screen
 * until the app's background calls settle. A test must call logInAs first: it fills engine, login,
 * tabsController and tabs, and every other helper reads tabs, so they fail on a null before it.
 * Every wait goes through AppTestSupport.waitFor with one 20-second limit, and idle runs the main
 * looper's queued work after taps and menu clicks. resetApp before each test and stopEngine after
 * it give each test a fresh app and its own engine.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListData;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.MonitoringData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * From the app's start to the tab screen against the engine stand-in, and what the tab tests share.
 */
public abstract class TabsTestBase {

    /**
     * Set by logInAs and null before it, which is why stopEngine checks it; editEngineData
     * rewrites its dataFile.
     */
    protected AppTestSupport.Engine engine;
    /**
     * Kept so a subclass can log in again on the same controller after logging out.
     */
    protected ActivityController<LoginActivity> login;
    protected ActivityController<TabActivity> tabsController;
    protected TabActivity tabs;

    @Before
    public void resetApp() throws Exception {
        AppTestSupport.resetApp();
    }

    @After
    public void stopEngine() throws Exception {
        if (engine != null) {
            engine.close();
        }
    }

    /**
     * Starts the engine (with the given options), logs the user in from the app's start and waits
     * for the dashboard's counts and the tabs' first calls.
     */
    protected TabActivity logInAs(String user, String... engineOptions) throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned", engineOptions);
        login = AppTestSupport.launchWithEngine(engine);
        tabsController = AppTestSupport.logIn(login, user, "password");
        tabs = tabsController.get();
        // A count the user has no right to stays loading until the rights message is acknowledged
        waitFor("the dashboard's counts", new Callable<Boolean>() {
            public Boolean call() {
                // A count of -2 is read here as still loading. Because && binds tighter than ||,
                // rows 0 and 3 must both have left -2 unless the noRights dialog is up, when a
                // count may stay at -2.
                return dialogShowing("noRights") || dashboardCount(0) != -2 && dashboardCount(3) != -2;
            }
        });
        // The tabs' own first calls (the error queue's first search) are done, so that a test's
        // own search does not mix with them
        waitFor("the tabs' first calls", new Callable<Boolean>() {
            public Boolean call() {
                return AppTestSupport.callsDone();
            }
        });
        return tabs;
    }

    /**
     * All waits share the same 20000 ms limit, so a slow screen fails the test instead of hanging
     * it.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppTestSupport.waitFor(what, 20000, condition);
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper, so the effects of a click are on screen before
        // the next check reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected int dashboardCount(int row) {
        ListView list = (ListView) tabs.findViewById(R.id.monitoring_list);
        return ((MonitoringData) list.getItemAtPosition(row)).getDisplayNumber();
    }

    /**
     * Taps a row of a list as a finger does.
     */
    protected static void tapRow(ListView list, int position) {
        // Builds the row through the adapter with no recycled view instead of finding a laid-out
        // child, then passes the same position and item id a real tap would pass to the click
        // listener.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    protected ListView alertList() {
        return (ListView) tabs.findViewById(R.id.alertList_listview);
    }

    protected void openAlertList() throws Exception {
        tabs.goToTab(TabActivity.TAB_ALERTS);
        waitFor("the alert list", new Callable<Boolean>() {
            public Boolean call() {
                // At least one row is required, so openAlert never searches a list that is still
                // empty while it loads.
                return shown(R.id.alertList) && alertList().getAdapter().getCount() > 0;
            }
        });
    }

    /**
     * Taps the alert in the alert list and waits for its details and its component's state.
     */
    protected void openAlert(String id) throws Exception {
        openAlertList();
        ListView list = alertList();
        // Linear search by id; rows that are not AlertListData are skipped, and the first match
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AlertListData && ((AlertListData) item).getAlertId().equals(id)) {
                tapRow(list, i);
                waitForDetails(id);
                return;
            }
        }
        // Reached only when the loaded list has rows but none has this id.
        throw new AssertionError("No alert " + id + " in the list");
    }

    protected void waitForDetails(final String id) throws Exception {
        waitFor("the details of alert " + id, new Callable<Boolean>() {
            public Boolean call() {
                // Once no call is pending: a refresh may have asked for the state twice
                return id.equals(tabs.getCurrentAlertDetailId()) && shown(R.id.alertDetail)
                        && tabs.findViewById(R.id.alertDetail_state_progressBar).getVisibility() != View.VISIBLE
                        && AppTestSupport.callsDone();
            }
        });
    }

    protected String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View view = tabs.findViewById(id);
        // isShown also checks every ancestor, so a view inside a hidden tab counts as not shown;
        // an id missing from the current layout gives null and so false.
        return view != null && view.isShown();
    }

    protected void menu(int itemId) {
        // The shadow invokes the activity's menu handling directly; idle then runs what that
        // handling posted.
        shadowOf(tabs).clickMenuItem(itemId);
        idle();
    }

    protected DialogFragment dialog(String tag) throws Exception {
        return AppTestSupport.waitForDialog(tabs, tag);
    }

    protected boolean dialogShowing(String tag) {
        DialogFragment dialog = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
        // True only when the fragment exists, has created its Dialog, and that Dialog is showing;
        // a fragment that is added but dismissed gives false.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * Rewrites the engine's data file and waits out its reload period (it checks every 500 ms).
     */
    protected void editEngineData(String find, String replace) throws Exception {
        // Reads the whole file as UTF-8; String.replace below replaces every occurrence, not only
        // the first.
        String data = new String(Files.readAllBytes(engine.dataFile.toPath()), StandardCharsets.UTF_8);
        // A find string that is absent fails at once instead of sleeping and letting a later wait
        // time out.
        if (!data.contains(find)) {
            throw new AssertionError("No " + find + " in the engine's data");
        }
        Files.write(engine.dataFile.toPath(), data.replace(find, replace).getBytes(StandardCharsets.UTF_8));
        // 1200 ms covers more than two 500 ms checks, so the engine has reloaded before the test
        // refreshes.
        Thread.sleep(1200);
    }

    protected void screenshot(String name) throws Exception {
        idle();
        // The path is relative to the working directory, and the name becomes the file name.
        AppTestSupport.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/" + name + ".png"));
    }

    protected void screenshotDialog(String name) throws Exception {
        idle();
        // A dialog draws in its own window, which the activity's decor view does not contain.
        AppTestSupport.screenshot(AppTestSupport.shownDialog().getWindow().getDecorView(), new File("target/screenshots/" + name + ".png"));
    }
}
