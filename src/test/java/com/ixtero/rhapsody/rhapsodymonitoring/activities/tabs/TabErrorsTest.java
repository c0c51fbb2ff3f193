/*
 * Tests how the tab screen reacts to errors. It covers missing access rights on the dashboard,
 * alert list, error queue and alert details, and a session the engine has ended. It also covers
 * too many requests, server errors with their messages, failed component actions, and losing the
 * network. Each test changes the engine's data or start options, then triggers a request through
 * login, a tab, a button or the refresh item. It then checks the dialog's tag and message and
 * where the user is left. The helpers read the shown dialog's message, tap a tab by position, and
 * acknowledge the dashboard's rights message with its neutral button.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog.AccessRight;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.AlertDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ErrorQueueService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: errors while on the tabs. Users: viewer has only VIEW_ALERTS, queues only the error
 * queue rights.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabErrorsTest extends TabsTestBase {

    private String dialogMessage() {
        // The text is read from the platform's android.R.id.message view of the dialog that is
        // currently shown.
        return ((TextView) AppTestSupport.shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Tabs are tapped through the TabWidget's child views by position; the tests use 1 for the
     * alert list and 2 for the error queue.
     */
    private void tapTab(int index) {
        ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
        idle();
    }

    /** The dashboard's message about the rights the user lacks, acknowledged. */
    private void acknowledgeDashboardRightsMessage(String missing) throws Exception {
        dialog("noRights");
        // The dashboard's rights message is a fixed prefix followed by the text for the missing
        // right.
        assertEquals(tabs.getString(R.string.exception_no_rights_message) + missing, dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
    }

    private void waitForLogout() throws Exception {
        waitFor("the tabs to log out", new Callable<Boolean>() {
            public Boolean call() {
                return tabs.isFinishing();
            }
        });
    }

    @Test
    public void withoutTheErrorQueueCountRightTheDashboardShowsAnUnknownCount() throws Exception {
        logInAs("viewer");
        // viewer lacks the error queue count right, so the error queue count shows as -1 while the
        // escalations still count 2.
        dialog("noRights");
        screenshotDialog("norights-dashboard");
        acknowledgeDashboardRightsMessage(tabs.getString(R.string.exception_no_rights_message_append_errorqueuecount));
        assertEquals(-1, dashboardCount(3));
        assertEquals(2, dashboardCount(0));
    }

    /**
     * The dashboard decides on its rights message once both the alerts and the error queue count
     * have answered, whichever answers first.
     */
    @Test
    public void theDashboardsRightsMessageWaitsForBothAnswers() throws Exception {
        // This test starts its own engine instead of using logInAs, so that a user called nobody
        // can be added beside viewer before the app launches.
        engine = AppTestSupport.Engine.start("selfsigned");
        editEngineData("user viewer", "user nobody password -\nuser viewer");
        login = AppTestSupport.launchWithEngine(engine);
        tabs = AppTestSupport.logIn(login, "nobody", "password").get();
        // Logging in as nobody brings the rights message, which is closed before the two orders
        // are tried.
        AppTestSupport.waitForDialog(tabs, "noRights");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        final AlertDataService alerts = DataServiceImpl.getInstance().getAlertDataService();
        final ErrorQueueService queue = DataServiceImpl.getInstance().getErrorQueueDataService();

        // Both orders are tried: first the error queue count answers first, then the alerts do.
        for (final boolean countFirst : new boolean[] {true, false}) {
            // As at a new session's start: neither has answered yet
            alerts.processLogout();
            queue.processLogout();
            tabs.markDialogsAsUnshown();
            if (countFirst) {
                queue.getErrorQueueCount(false);
            } else {
                alerts.getAlerts();
            }
            // The first refusal is awaited through its service's rights flag turning false. No
            // dialog may show until the second request has also answered.
            waitFor("the first refusal", new Callable<Boolean>() {
                public Boolean call() {
                    return countFirst ? !queue.userHasErrorQueueCountAccessRights() : !alerts.userHasViewAlertsAccessRights();
                }
            });
            assertFalse(dialogShowing("noRights"));
            if (countFirst) {
                alerts.getAlerts();
            } else {
                queue.getErrorQueueCount(false);
            }
            // Once both have refused, the dialog shows and lists first the right whose refusal
            // arrived first.
            NoAccessRightsDialog message = (NoAccessRightsDialog) dialog("noRights");
            assertEquals(countFirst ? AccessRight.ERRORQUEUECOUNT : AccessRight.VIEW_ALERTS, message.getRights().get(0));
            AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        }
    }

    @Test
    public void withoutTheViewAlertsRightTheAlertListGoesBackToTheDashboard() throws Exception {
        logInAs("queues");
        // queues lacks the view alerts right, so the alert counts show as -1.
        acknowledgeDashboardRightsMessage(tabs.getString(R.string.exception_no_rights_message_append_alerts));
        assertEquals(-1, dashboardCount(0));

        tapTab(1);
        dialog("noRights");
        assertEquals(tabs.getString(R.string.exception_no_alerts_rights_message), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // After the message, the tab returns to the dashboard instead of staying on the alert
        // list.
        assertTrue(tabs.getCurrentTabFragment() instanceof DashboardTab);
    }

    @Test
    public void withoutTheErrorQueueRightsTheErrorQueueGoesBackToTheDashboard() throws Exception {
        logInAs("viewer");
        acknowledgeDashboardRightsMessage(tabs.getString(R.string.exception_no_rights_message_append_errorqueuecount));

        tapTab(2);
        dialog("noRights");
        assertEquals(tabs.getString(R.string.exception_no_errorqueue_rights_message), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(tabs.getCurrentTabFragment() instanceof DashboardTab);
    }

    @Test
    public void withoutTheRightsToChangeTheDetailsPageComesBack() throws Exception {
        logInAs("viewer");
        acknowledgeDashboardRightsMessage(tabs.getString(R.string.exception_no_rights_message_append_errorqueuecount));
        // viewer may view alert 4 but lacks the right to dismiss it.
        openAlert("4");

        tabs.findViewById(R.id.alertDetailDismissButton).performClick();
        // The positive button confirms the dismissal; the engine's refusal then comes back as the
        // dismiss rights message.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialog("noRights");
        assertEquals(tabs.getString(R.string.exception_no_dismiss_rights_message), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // The details stay open with the dismiss button still shown.
        assertTrue(shown(R.id.alertDetailDismissButton));

        // Next moves on to alert 5, whose component state button is refused the same way.
        tabs.findViewById(R.id.alertDetail_next_button).performClick();
        waitForDetails("5");
        tabs.findViewById(R.id.alertDetail_component_state_button).performClick();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialog("noRights");
        assertEquals(tabs.getString(R.string.exception_no_components_rights_message), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(R.id.alertDetail_component_state_button));
    }

    @Test
    public void anEndedSessionShowsTheUnauthorisedDialogAndLogsOut() throws Exception {
        logInAs("admin");
        // The engine is told to end admin's sessions. The next refresh then gets the unauthorised
        // answer, and acknowledging it logs out.
        editEngineData("user viewer", "end-sessions admin\nuser viewer");
        menu(R.id.menu_refresh);
        dialog("unauthorised");
        screenshotDialog("unauthorised");
        assertEquals(tabs.getString(R.string.exception_unauthorised_message_after_login), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        waitForLogout();
    }

    @Test
    public void tooManyRequestsShowTheirDialog() throws Exception {
        // The engine allows only 20 requests a minute. Each poll that finds no dialog yet sends
        // another refresh, until the too-many-requests dialog shows.
        logInAs("admin", "--max-requests-per-minute", "20");
        waitFor("the engine to refuse requests", new Callable<Boolean>() {
            public Boolean call() {
                if (dialogShowing("tooManyRequests")) {
                    return true;
                }
                menu(R.id.menu_refresh);
                return false;
            }
        });
        assertEquals(tabs.getString(R.string.exception_too_many_request_message), dialogMessage());
    }

    @Test
    public void anEngineErrorShowsItsMessage() throws Exception {
        logInAs("admin");
        // The engine's own text for the failing request is shown unchanged as the dialog message.
        editEngineData("user viewer", "fail GET /alerts/active 500 The engine's alert store is not available.\nuser viewer");
        menu(R.id.menu_refresh);
        dialog("serverError");
        screenshotDialog("servererror");
        assertEquals("The engine's alert store is not available.", dialogMessage());
    }

    @Test
    public void aComponentActionTheEngineRefusesShowsTheComponentStateError() throws Exception {
        logInAs("admin");
        openAlert("2");
        // The route shows as running, but the engine fails to stop it
        editEngineData("user viewer", "fail PUT /route/201/state 500 The route could not be stopped.\nuser viewer");

        tabs.findViewById(R.id.alertDetail_component_state_button).performClick();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialog("serverError");
        // A failed component action shows the general component state message, not the engine's
        // own text.
        assertEquals(tabs.getString(R.string.exception_component_state_error_message), dialogMessage());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(R.id.alertDetail_component_state_button));
        // The button keeps its stop label, so the view still shows the route as running.
        assertEquals(tabs.getString(R.string.alert_details_component_stop_label), text(R.id.alertDetail_component_state_button));
    }

    @Test
    public void aComponentActionTheEngineDoesNotDoShowsTheComponentStateError() throws Exception {
        logInAs("admin");
        openAlert("2");
        // A 409 answer leads to the same message as the 500 in the test above.
        editEngineData("user viewer", "fail PUT /route/201/state 409 The route is busy.\nuser viewer");

        tabs.findViewById(R.id.alertDetail_component_state_button).performClick();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialog("serverError");
        assertEquals(tabs.getString(R.string.exception_component_state_error_message), dialogMessage());
    }

    @Test
    public void anEngineErrorClosedBeforeTheComponentStateArrivesLeavesTheDetails() throws Exception {
        logInAs("admin");
        openAlertList();
        // Both the component state and the active alerts requests fail; after the error is closed,
        // the details must still be shown.
        editEngineData("user viewer", "fail GET /route/201/state 500 No state.\nfail GET /alerts/active 500 No alerts.\nuser viewer");
        // Alert 2, the first alarm
        tapRow(alertList(), 4);
        dialog("serverError");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(R.id.alertDetail));
    }

    @Test
    public void anEngineErrorClosedBeforeTheAlertArrivesLeavesTheDetails() throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned");
        editEngineData("user viewer", "fail GET /alerts/active 500 No alerts.\nuser viewer");
        login = AppTestSupport.launchWithEngine(engine);
        tabs = AppTestSupport.logIn(login, "admin", "password").get();
        // The login itself runs into the failing alerts request.
        dialog("serverError");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // As a launch link to alert 3 does
        tabs.setCurrentAlertDetailId("3");
        // Opening the details of alert 3 directly fails again while loading the alert; after the
        // error is closed, the details tab stays current.
        tabs.goToTab(TabActivity.TAB_ALERT_DETAILS);
        dialog("serverError");
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertDetailsTab);
    }

    /**
     * Every network the shadowed connectivity manager reports is set to the same state, so the app
     * sees either no connection at all or a working one.
     */
    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    @Test
    public void theNoNetworkDialogClosedByTheNetworksReturnShowsAgainWhenItIsLost() throws Exception {
        logInAs("admin");
        setNetwork(NetworkInfo.State.DISCONNECTED);
        menu(R.id.menu_refresh);
        dialog("noNetwork");
        setNetwork(NetworkInfo.State.CONNECTED);
        // With the network back, a pause and resume leaves the no-network dialog closed, and
        // losing the network again must show it once more.
        tabsController.pause().resume();
        idle();
        assertFalse(dialogShowing("noNetwork"));
        setNetwork(NetworkInfo.State.DISCONNECTED);
        menu(R.id.menu_refresh);
        dialog("noNetwork");
    }

    @Test
    public void withoutNetworkTheRefreshShowsTheNoNetworkDialog() throws Exception {
        logInAs("admin");
        setNetwork(NetworkInfo.State.DISCONNECTED);
        menu(R.id.menu_refresh);
        dialog("noNetwork");
        screenshotDialog("nonetwork");
        // The offline text appears by the last-updated line, and closing the dialog leaves the
        // session logged in.
        assertTrue(shown(R.id.lastupdated_offline_text));
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
    }
}
