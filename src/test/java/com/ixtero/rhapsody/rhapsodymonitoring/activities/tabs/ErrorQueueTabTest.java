/*
 * Tests the error queue tab: the message rows, paging through the engine's result sets with the
 * footer, and the update banner and tab indicator raised by background polling. It also covers the
 * dialog shown when a result set has expired. rows() renders every adapter position as text; the
 * last position is the footer, shown as its two texts, or as "(loading)" while its show-more text
 * is hidden. waitForFooter polls until the list is visible, has rows and ends with the expected
 * footer, which is how each test knows a page or a refresh has arrived. openErrorQueue must follow
 * a login and waits for the first page of 10.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: the error queue (32 messages on the engine, newest first, pages of 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorQueueTabTest extends TabsTestBase {

    /**
     * The view is looked up on every call, so it always matches the tab currently shown.
     */
    private ListView list() {
        return (ListView) tabs.findViewById(R.id.errormessages_listview);
    }

    /** Each row as it shows: "component | next | time" for messages, the footer's two texts. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            if (row.findViewById(R.id.errormessage_showmore) != null) {
                TextView more = (TextView) row.findViewById(R.id.errormessage_showmore);
                // A hidden show-more text is reported as "(loading)": the state between tapping
                // the footer and the next page arriving.
                rows.add(more.getVisibility() == View.VISIBLE ? more.getText() + " / "
                        + ((TextView) row.findViewById(R.id.errormessage_showingXofY)).getText() : "(loading)");
            } else {
                rows.add(((TextView) row.findViewById(R.id.errorMessageItemTitle)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.errorMessageNext)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.errorMessageTimeText)).getText());
            }
        }
        return rows;
    }

    private String footer() {
        List<String> rows = rows();
        return rows.get(rows.size() - 1);
    }

    private void waitForFooter(final String footer) throws Exception {
        waitFor("the footer " + footer, new Callable<Boolean>() {
            public Boolean call() {
                // All three checks are needed: the list view can exist before the tab shows or
                // before the adapter has rows, and footer() on an empty list would ask for index
                // -1.
                return shown(R.id.errormessages) && list().getAdapter().getCount() > 0 && footer().equals(footer);
            }
        });
    }

    private void openErrorQueue() throws Exception {
        tabs.goToTab(TabActivity.TAB_ERRORQUEUE);
        waitForFooter("Show more / Showing 10");
    }

    private void tapFooter() {
        // The footer is always the adapter's last position, so the count minus one taps it.
        tapRow(list(), list().getAdapter().getCount() - 1);
    }

    @Test
    public void showsMessagesWithComponentNextDestinationAndTime() throws Exception {
        logInAs("admin");
        openErrorQueue();
        screenshot("errorqueue");

        List<String> rows = rows();
        // Ten messages plus the footer make 11 rows.
        assertEquals(11, rows.size());
        assertEquals(Arrays.asList("ADT Inbound | Next: ADT Processing | 3min ago", "ADT Processing | Next: Billing Out | 20min ago",
                "Lab Results In | Next: " + tabs.getString(R.string.common_unknown) + " | 37min ago"), rows.subList(0, 3));
        assertEquals(tabs.getString(R.string.error_queue_screen_label), tabs.getTitle().toString());
    }

    @Test
    public void showMorePagesThroughTheResultSets() throws Exception {
        logInAs("admin");
        openErrorQueue();

        tapFooter();
        // This is checked straight after the tap, before the next page has arrived.
        assertEquals("(loading)", footer());
        waitForFooter("Show more / Showing 20");
        tapFooter();
        waitForFooter("Show more / Showing 30");
        tapFooter();
        // 32 messages in pages of 10 show 10, then 20, then 30, then all 32. Once every message is
        // shown, the footer's action becomes Refresh.
        waitForFooter("Refresh / Showing 32");
        // Index 31 is the last row of the newest-first list, so it is the oldest message.
        assertEquals("ADT Inbound | Next: Lab Processing | 8h ago", rows().get(31));
    }

    @Test
    public void newMessagesBringTheBannerAndTheTabIndicatorThroughPolling() throws Exception {
        // Polling every 30 seconds is saved before login so the tabs start with it; the default of
        // one minute would outlast the 45 second wait below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settingsAutoPref", "30 Seconds").commit();
        logInAs("admin");
        openErrorQueue();
        assertFalse(shown(R.id.errormessages_update_banner));
        assertFalse(shown(R.id.tab_error_queue_notification_indicator));

        // A second message is added next to message 5032; after the refresh it is expected first,
        // as the newest.
        editEngineData("message 5032 - 101 202 530", "message 5032 - 101 202 530\nmessage 5033 - 301 103 0");
        // The longer 45 second limit covers one 30 second polling interval plus the request.
        AppTestSupport.waitFor("the refresh banner", 45000, new Callable<Boolean>() {
            public Boolean call() {
                return shown(R.id.errormessages_update_banner);
            }
        });
        screenshot("errorqueue-banner");
        assertTrue(shown(R.id.tab_error_queue_notification_indicator));
        // The tab's indicator replaces its plain icon while new messages wait.
        assertFalse(shown(R.id.tab_error_queue_icon));

        // Tapping the banner reloads the list, after which the banner and the indicator both hide.
        tabs.findViewById(R.id.errormessages_update_banner).performClick();
        waitFor("the new message", new Callable<Boolean>() {
            public Boolean call() {
                return rows().get(0).startsWith("Patient Lookup | Next: Billing Out");
            }
        });
        assertFalse(shown(R.id.errormessages_update_banner));
        assertFalse(shown(R.id.tab_error_queue_notification_indicator));
    }

    @Test
    public void anExpiredResultSetAsksToRefreshOrTurnsTheFooterIntoRefresh() throws Exception {
        // The engine is started with result sets that expire after 2 seconds; each 2.5 second
        // sleep below outlasts that.
        logInAs("admin", "--resultset-expiry-seconds", "2");
        openErrorQueue();

        Thread.sleep(2500); // the engine lets the result sets expire
        tapFooter();
        dialog("resultSetExpired");
        screenshotDialog("resultsetexpired");
        // The negative button declines the reload: the 10 rows stay, and the footer turns into
        // Refresh.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Refresh / Showing 10", footer());

        // Tapping the Refresh footer loads a fresh first page, so Show more works again.
        tapFooter();
        waitForFooter("Show more / Showing 10");
        Thread.sleep(2500);
        tapFooter();
        dialog("resultSetExpired");
        // The positive button reloads at once, and paging then continues from the fresh first page
        // to 20.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForFooter("Show more / Showing 10");
        tapFooter();
        waitForFooter("Show more / Showing 20");
    }
}
