/*
 * Tests the alert list tab against the test engine, logged in as admin. It checks the section
 * headers and rows, the new-alert counts for each severity and the tab badge. It also checks that
 * a section empties after the engine data changes, that marking all as read clears the highlights,
 * and that tapping a row opens the alert's details. rows() flattens the adapter into strings so
 * each test can compare the whole list in one assertion. It builds every row view afresh from the
 * adapter, so it reflects the adapter's current data rather than what is drawn on screen.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2: the alert list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertListTabTest extends TabsTestBase {

    /** Each row as it shows: "# header", "alert title" (with "*" when highlighted unread), "- empty". */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListView list = alertList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are told apart by which view id they contain: a section title, otherwise the
            // empty text, otherwise an alert item.
            if (row.findViewById(R.id.alertListSectionTitle) != null) {
                rows.add("# " + ((TextView) row.findViewById(R.id.alertListSectionTitle)).getText());
            } else if (row.findViewById(R.id.alertListEmptyText) != null) {
                rows.add("- " + ((TextView) row.findViewById(R.id.alertListEmptyText)).getText());
            } else {
                // Robolectric's drawable shadow records the resource id the background was created
                // from, so an unread highlight is detected by that id instead of by comparing
                // pixels.
                boolean unread = shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.list_selector_new;
                rows.add(((TextView) row.findViewById(R.id.alertListItemTitle)).getText() + (unread ? " *" : ""));
            }
        }
        return rows;
    }

    @Test
    public void showsSectionsWithUnreadRowsAndTheBadge() throws Exception {
        logInAs("admin");
        openAlertList();
        screenshot("alertlist");

        // Nine alerts are unread in all: two escalations, three alarms, three warnings and one
        // dismissed. Each header count matches its section's rows, and 2 + 3 + 3 + 1 gives the 9
        // on the badge.
        assertEquals(Arrays.asList("# Escalations (2)", "Communication Point Stopped In Error *", "Large Queue *",
                "# Alarms (3)", "Large Queue *", "Communication Point Stopped *", "Backup Failed *",
                "# Warnings (3)", "Web Service Retrying *", "High CPU Usage *", "Long Idle Time *",
                "# Dismissed (1)", "Route Stopped *"), rows());
        // The count bar's texts are read in the order escalated, alarm, warning, dismissed,
        // matching the sections above.
        assertEquals(Arrays.asList("2", "3", "3", "1"), Arrays.asList(text(R.id.alertList_newAlerts_escalated),
                text(R.id.alertList_newAlerts_alarm), text(R.id.alertList_newAlerts_warning), text(R.id.alertList_newAlerts_dismissed)));
        assertTrue(shown(R.id.tab_alerts_notification_indicator));
        assertEquals("9", text(R.id.tab_alerts_notification_indicator_text));
    }

    @Test
    public void showsAnEmptySectionAfterTheEngineLosesItsAlerts() throws Exception {
        logInAs("admin");
        // Alert 7 is the only dismissed alert. Replacing its line with "#" leaves the dismissed
        // section with no rows and drops the badge from 9 to 8.
        editEngineData("alert 7 ROUTE_STOPPED WARNING USER_DISMISSED", "#");
        openAlertList();
        menu(R.id.menu_refresh);
        // The refresh answers asynchronously, so rows() is polled until the header reads zero
        // instead of being asserted at once.
        waitFor("the dismissed section to empty", new Callable<Boolean>() {
            public Boolean call() {
                return rows().contains("# Dismissed (0)");
            }
        });
        List<String> rows = rows();
        // An empty section keeps its header and gets one empty-text row, which here is the last
        // row of the list.
        assertEquals("- " + tabs.getString(R.string.alert_list_no_alerts), rows.get(rows.size() - 1));
        assertEquals("8", text(R.id.tab_alerts_notification_indicator_text));
    }

    @Test
    public void markAllAsReadClearsTheHighlightsAndTheBadge() throws Exception {
        logInAs("admin");
        openAlertList();

        // idle() after the click runs the queued main-looper work before the rows are rebuilt and
        // checked.
        tabs.findViewById(R.id.alertList_newAlerts_mark_all_read_area).performClick();
        idle();

        for (String row : rows()) {
            assertFalse(row, row.endsWith("*"));
        }
        // With nothing unread, the count bar and the tab badge hide and the plain tab icon shows
        // in the badge's place.
        assertFalse(shown(R.id.alertList_new_count_bar));
        assertFalse(shown(R.id.tab_alerts_notification_indicator));
        assertTrue(shown(R.id.tab_alerts_icon));
    }

    @Test
    public void tappingAnAlertOpensItsDetails() throws Exception {
        logInAs("admin");
        openAlertList();

        // Row 4 is the first alarm, alert 2. Index 0 is the escalations header, 1 and 2 are the
        // escalations, and 3 is the alarms header.
        tapRow(alertList(), 4);
        assertTrue(tabs.getCurrentTabFragment() instanceof AlertDetailsTab);
        assertEquals("2", tabs.getCurrentAlertDetailId());
        assertEquals(tabs.getString(R.string.alert_details_screen_label), tabs.getTitle().toString());

        // Read now: one unread alert less, and no longer highlighted back in the list
        waitFor("the badge to count 8", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.tab_alerts_notification_indicator_text).equals("8");
            }
        });
        // Back returns to the list, where row 4 has lost its " *": reading the alert in details
        // also cleared its highlight.
        tabs.onBackPressed();
        idle();
        assertEquals("Large Queue", rows().get(4));
    }
}
