/*
 * Marks five alerts read through the alert data service, edits the engine's data so that some of
 * them change, refreshes, and checks which stay read, then logs out and in to check that these
 * survive. readAlerts asks only about ids 1 to 9. waitForBadge waits on the alerts tab's badge
 * text as the sign that a refresh has finished before the read set is inspected.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabsTestBase;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert.State;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData.Severity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.AlertDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which alerts count as read: an alert stays read while the engine keeps it with the same state
 * and severity, and the user's read alerts outlast the session.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertReadStateTest extends TabsTestBase {

    private List<String> readAlerts() {
        List<String> read = new ArrayList<String>();
        // Checked in id order, so the result compares directly with an ordered list.
        for (String id : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9"}) {
            if (DataServiceImpl.getInstance().getAlertDataService().isAlertRead(id)) {
                read.add(id);
            }
        }
        return read;
    }

    private void waitForBadge(final String unread) throws Exception {
        waitFor(unread + " unread alerts", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.tab_alerts_notification_indicator_text).equals(unread);
            }
        });
    }

    @Test
    public void readAlertsArePrunedWhenTheyLeaveOrChangeAndOutlastTheSession() throws Exception {
        logInAs("admin");
        AlertDataService alerts = DataServiceImpl.getInstance().getAlertDataService();
        // Each mark stores the state and severity given; an alert stays read only while the engine
        // still reports both unchanged.
        alerts.markAlertAsRead("1", State.ACTIVE, Severity.ESCALATION);
        alerts.markAlertAsRead("2", State.ACTIVE, Severity.ALARM);
        alerts.markAlertAsRead("3", State.ACTIVE, Severity.WARNING);
        alerts.markAlertAsRead("7", State.USER_DISMISSED, Severity.WARNING);
        alerts.markAlertAsRead("9", State.ACTIVE, Severity.WARNING);

        // 1 leaves the engine, 2 becomes an escalation, 7 is active again; 3 and 9 stay as they were
        editEngineData("alert 1 ", "# alert 1 ");
        editEngineData("alert 2 LARGE_ROUTE_QUEUE ALARM", "alert 2 LARGE_ROUTE_QUEUE ESCALATION");
        editEngineData("alert 7 ROUTE_STOPPED WARNING USER_DISMISSED", "alert 7 ROUTE_STOPPED WARNING ACTIVE");
        menu(R.id.menu_refresh);
        waitForBadge("6");
        // 1 is pruned as gone, 2 because its severity changed, and 7 because its state changed.
        assertEquals(Arrays.asList("3", "9"), readAlerts());

        menu(R.id.menu_logout);
        // Logs in again on the same controller and engine; getting 3 and 9 back shows the read set
        // is stored beyond the session.
        tabsController = AppTestSupport.logIn(login, "admin", "password");
        tabs = tabsController.get();
        waitForBadge("6");
        assertEquals(Arrays.asList("3", "9"), readAlerts());
    }
}
