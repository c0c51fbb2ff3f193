/*
 * Drives the error queue service as the admin user against the engine and checks only what the
 * service reports to a registered listener. Heard keeps the last count, the number of new-message
 * notices, and the size, first id and more flag of the last list it was handed. The helpers wait
 * until those fields reach the expected values, because answers reach the listener later than the
 * calls that ask for them. One test pages through a search and then starts a new one. The other
 * polls the count after edits to the engine data and counts the new-message notices.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabsTestBase;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ErrorQueueService;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The error queue service against the engine: paging through result sets, and telling new
 * messages by the count or, when the count stays, by the newest message.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorQueueServiceTest extends TabsTestBase {

    /** What the service has told its listener last. */
    private static class Heard implements ErrorQueueListener {
        /**
         * -2 is a sentinel that no reported count can equal, so a wait on the count only passes
         * once the service has answered.
         */
        int count = -2;
        int newMessages;
        int shown;
        String first;
        boolean more;

        public void errorQueueCountInitialized() {
        }

        public void errorQueueCountUpdated(int count) {
            this.count = count;
        }

        public void newBackgroundErrorQueueMessages() {
            newMessages++;
        }

        public void errorQueueMessagesUpdated(List<SearchResult> results, boolean more) {
            shown = results.size();
            // An empty list leaves first as null rather than failing on get(0).
            first = results.isEmpty() ? null : results.get(0).getMessageIdentifier();
            this.more = more;
        }

        public void resultSetExpired() {
        }
    }

    private final Heard heard = new Heard();
    private ErrorQueueService service;

    /**
     * Both the list size and the more flag must match, so the wait cannot pass on a page of the
     * right size that still reports the wrong flag.
     */
    private void waitForPage(final int shown, final boolean more) throws Exception {
        waitFor(shown + " messages", new Callable<Boolean>() {
            public Boolean call() {
                return heard.shown == shown && heard.more == more;
            }
        });
    }

    private void poll(final int expectedCount) throws Exception {
        // Reset before asking, so the wait below sees this poll's answer and not a count already
        // reported by an earlier one.
        heard.count = -2;
        service.getErrorQueueCount(false);
        waitFor("the count " + expectedCount, new Callable<Boolean>() {
            public Boolean call() {
                return heard.count == expectedCount;
            }
        });
    }

    @Test
    public void pagesThroughTheResultSetsAndStartsAgainOnANewSearch() throws Exception {
        logInAs("admin");
        service = DataServiceImpl.getInstance().getErrorQueueDataService();
        // Registered before any search, so the first page already reaches the listener.
        service.registerErrorQueueListener(heard);

        service.startErrorQueueSearch();
        waitForPage(10, true);
        service.getNextErrorQueueMessages();
        waitForPage(20, true);
        service.getNextErrorQueueMessages();
        waitForPage(30, true);
        service.getNextErrorQueueMessages();
        // The size handed over grows with each page (10, 20, 30, then the last 2 of 32), so the
        // service hands the listener the whole list gathered so far, not only the latest page.
        waitForPage(32, false);
        assertEquals("5001", heard.first);

        service.startErrorQueueSearch();
        // A new search begins again at 10, so the gathered list is dropped and not added to.
        waitForPage(10, true);
    }

    @Test
    public void tellsNewMessagesByTheCountOrByTheNewestMessage() throws Exception {
        logInAs("admin");
        service = DataServiceImpl.getInstance().getErrorQueueDataService();
        service.registerErrorQueueListener(heard);
        service.startErrorQueueSearch();
        waitForPage(10, true);

        // Nothing changed: the poll's search finds the same newest message (counted below)
        poll(32);
        // The oldest message leaves and a new one arrives: the same count, another newest message
        editEngineData("message 5032 - 101 202 530", "message 5033 - 301 103 0");
        // The count is still 32 here, so the one notice awaited below can only come from the
        // newest message having changed.
        poll(32);
        waitFor("the new message", new Callable<Boolean>() {
            public Boolean call() {
                return heard.newMessages == 1;
            }
        });
        // One more message: the count tells
        editEngineData("message 5033 - 301 103 0", "message 5033 - 301 103 0\nmessage 5034 - 101 201 0");
        poll(33);
        // This is checked without waiting once the count of 33 has been seen, so the notice for
        // the extra message must arrive no later than the count update.
        assertEquals(2, heard.newMessages);
    }
}
