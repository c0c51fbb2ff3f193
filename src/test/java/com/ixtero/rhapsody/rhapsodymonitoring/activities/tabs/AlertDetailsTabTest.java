/*
 * Tests the alert detail screen against the engine's alerts, using the logInAs, openAlert, text,
 * dialog and waitFor helpers of TabsTestBase. The tests open a detail, then step through the
 * alerts with previous and next, dismiss alerts for a period or after a confirmation, reactivate
 * them, and stop or restart an alert's component. Each action is confirmed in its dialog and the
 * test then polls the shown state until the engine's answer arrives. The remaining tests cover
 * recreating the tab screen, opening a component in the browser, and the resolved dialog that
 * shows when the engine no longer has the open alert.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListData;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: an alert's details. Sorted, the engine's alerts are 1, 6 (escalations), 2, 8, 4
 * (alarms), 5, 3, 9 (warnings), 7 (dismissed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertDetailsTabTest extends TabsTestBase {

    @Test
    public void showsTheAlertItsComponentAndStateAndMovesToPreviousAndNext() throws Exception {
        logInAs("admin");
        openAlert("2");
        screenshot("alertdetails");

        assertEquals("Large Queue", text(R.id.alertDetailIssueType));
        assertEquals(tabs.getString(R.string.common_active), text(R.id.alertDetailState));
        assertEquals("The route ADT Processing has 250 messages queued (threshold 100).", text(R.id.alertDetailDescription));
        assertEquals("ADT Processing", text(R.id.alertDetail_component));
        assertEquals("/Routes/ADT", text(R.id.alertDetail_path));
        assertEquals(R.drawable.component_running,
                shadowOf(((ImageView) tabs.findViewById(R.id.alertDetail_component_state)).getDrawable()).getCreatedFromResId());
        assertEquals(tabs.getString(R.string.alert_details_component_stop_label), text(R.id.alertDetail_component_state_button));

        tabs.findViewById(R.id.alertDetail_next_button).performClick();
        waitForDetails("8");
        assertEquals("Archive Out", text(R.id.alertDetail_component));
        // Archive Out's state button is disabled, so its component cannot be started or stopped
        // from here.
        assertFalse(tabs.findViewById(R.id.alertDetail_component_state_button).isEnabled());

        tabs.findViewById(R.id.alertDetail_prev_button).performClick();
        waitForDetails("2");
        tabs.findViewById(R.id.alertDetail_prev_button).performClick();
        waitForDetails("6");
        tabs.findViewById(R.id.alertDetail_prev_button).performClick();
        waitForDetails("1");
        // The first alert in the order has no previous alert.
        assertFalse(tabs.findViewById(R.id.alertDetail_prev_button).isEnabled());
    }

    @Test
    public void dismissesAThresholdAlertForTheChosenPeriodAndReactivatesIt() throws Exception {
        logInAs("admin");
        openAlert("2");

        // Alert 2 is a threshold alert, so Dismiss asks for a period rather than a yes-or-no
        // answer.
        tabs.findViewById(R.id.alertDetailDismissButton).performClick();
        dialog("suspendPeriod");
        screenshotDialog("suspendperiod");
        AlertDialog suspend = (AlertDialog) AppTestSupport.shownDialog();
        // The period list has 13 choices, and the one at position 1 is five minutes.
        assertEquals(13, suspend.getListView().getCount());
        assertEquals("5 minutes", suspend.getListView().getItemAtPosition(1));
        // Selecting the item alone does not dismiss; the positive button below confirms it.
        shadowOf(suspend).clickOnItem(1);
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the alert to be dismissed", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.alertDetailState).equals(tabs.getString(R.string.common_state_dismissed));
            }
        });
        assertEquals(tabs.getString(R.string.alert_detail_reactivate_alert), text(R.id.alertDetailDismissButton));

        // Reactivating asks for no confirmation, so the test waits on the state directly.
        tabs.findViewById(R.id.alertDetailDismissButton).performClick();
        waitFor("the alert to be active again", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.alertDetailState).equals(tabs.getString(R.string.common_active));
            }
        });
        assertEquals(tabs.getString(R.string.alert_detail_dismiss_alert), text(R.id.alertDetailDismissButton));
        // Going back from the details returns to the alert list.
        tabs.onBackPressed();
        idle();
        // Among the alarms again, the newest: after the header and the two escalations
        assertEquals("2", ((AlertListData) alertList().getAdapter().getItem(4)).getAlertId());
    }

    @Test
    public void dismissesAnotherAlertAfterConfirmationAndListsItAsDismissed() throws Exception {
        logInAs("admin");
        openAlert("4");

        tabs.findViewById(R.id.alertDetailDismissButton).performClick();
        // Alert 4 is not a threshold alert, so Dismiss asks only for a yes-or-no confirmation.
        dialog("dismissAction");
        screenshotDialog("dismissconfirm");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the alert to be dismissed", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.alertDetailState).equals(tabs.getString(R.string.common_state_dismissed));
            }
        });

        tabs.onBackPressed();
        idle();
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertListTab);
        ListView list = alertList();
        // Dismissed, newest first: 4 (90 minutes old), then 7 (120 minutes)
        Object last = list.getAdapter().getItem(list.getAdapter().getCount() - 2);
        assertEquals("4", ((AlertListData) last).getAlertId());
    }

    @Test
    public void stopsTheComponentAfterConfirmation() throws Exception {
        logInAs("admin");
        openAlert("2");

        // Alert 2's component is running, so its button reads Stop.
        tabs.findViewById(R.id.alertDetail_component_state_button).performClick();
        dialog("changeComponent");
        screenshotDialog("changecomponent");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the component to show as stopped", new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs the Start label and the button shown together.
                return text(R.id.alertDetail_component_state_button).equals(tabs.getString(R.string.alert_details_component_start_label))
                        && shown(R.id.alertDetail_component_state_button);
            }
        });
        assertEquals(R.drawable.component_stopped,
                shadowOf(((ImageView) tabs.findViewById(R.id.alertDetail_component_state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void restartsAWebServiceAfterConfirmationInATurkishLocale() throws Exception {
        // Turkish lower-cases I to a dotless i and upper-cases i to a dotted I: the stored log
        // level and the component's path must still be read in English
        Locale.setDefault(new Locale("tr", "TR"));
        // commit is synchronous, so the level is stored before the login reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settingsLogLevel", "high").commit();
        logInAs("admin");
        // Alert 5 belongs to a web service, whose button reads Restart.
        openAlert("5");
        assertEquals(tabs.getString(R.string.alert_details_component_restart_label), text(R.id.alertDetail_component_state_button));

        tabs.findViewById(R.id.alertDetail_component_state_button).performClick();
        dialog("changeComponent");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Retrying before, running after the restart
        waitFor("the web service to show as running", new Callable<Boolean>() {
            public Boolean call() {
                return shown(R.id.alertDetail_component_state_button) && shadowOf(((ImageView) tabs.findViewById(
                        R.id.alertDetail_component_state)).getDrawable()).getCreatedFromResId() == R.drawable.component_running;
            }
        });
    }

    /** Recreated, as on a rotation, the tab screen opens on the dashboard alone. */
    @Test
    public void theRecreatedTabsShowNoRestoredAlertListOrDetails() throws Exception {
        // A recreation after opening the list, and one after opening the details, must both come
        // back on the dashboard.
        logInAs("admin");
        openAlertList();
        tabsController.recreate();
        // recreate replaces the activity instance, so the tabs field must point at the new one.
        tabs = tabsController.get();
        assertFalse(shown(R.id.alertList));
        openAlert("2");
        tabsController.recreate();
        tabs = tabsController.get();
        assertFalse(shown(R.id.alertDetail));
        assertTrue(shown(R.id.monitoring_list));
    }

    @Test
    public void opensTheComponentInTheBrowser() throws Exception {
        logInAs("admin");
        openAlert("2");

        // The link opens the component's page, built from the engine's port and the route's id.
        tabs.findViewById(R.id.alertDetailOpenBrowserLink).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost:" + engine.port + "/rhapsody/component/route/ViewRoute.action?id=route-201", view.getDataString());
    }

    @Test
    public void showsTheResolvedDialogWhenTheAlertLeavesTheEngine() throws Exception {
        logInAs("admin");
        openAlert("5");

        // Comments out alert 5 in the engine's data, so the next refresh no longer finds the open
        // alert.
        editEngineData("alert 5 WEB_SERVICE_RETRYING", "# alert 5 WEB_SERVICE_RETRYING");
        menu(R.id.menu_refresh);
        dialog("alertResolved");
        screenshotDialog("alertresolved");
        // The resolved dialog's OK leads back to the alert list.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertListTab);
    }
}
