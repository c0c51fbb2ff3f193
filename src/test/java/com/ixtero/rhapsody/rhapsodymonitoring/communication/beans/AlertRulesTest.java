/*
 * Checks Alert's natural order and AlertData's per-severity counts against one fixed list of eight
 * alerts, aged relative to a fixed instant. alert() varies only id, severity, state and age, and
 * ids() reduces a list to its ids so that orders compare as plain strings.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert.State;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The order in which alerts are listed and the dashboard's counts.
 */
public class AlertRulesTest {

    /**
     * A fixed instant makes every age an exact number of minutes, independent of the clock.
     */
    private static final DateTime NOW = new DateTime(2024, 5, 1, 12, 0);

    private static Alert alert(String id, Severity severity, State state, int minutesAgo) {
        return new Alert(id, "ROUTE_STOPPED", null, state, severity, NOW.minusMinutes(minutesAgo), null,
                new ComponentInfo(null, null, null));
    }

    private static List<String> ids(List<Alert> alerts) {
        List<String> ids = new ArrayList<String>();
        for (Alert alert : alerts) {
            ids.add(alert.getId());
        }
        return ids;
    }

    /**
     * Deliberately out of order. For example "none", active and 5 minutes old, sorts after
     * "warning-old", 30 minutes old, because severity outranks age, and NEVER_ACTIVE is not
     * grouped with the dismissed alerts.
     */
    private static final List<Alert> ALERTS = Arrays.asList(
            alert("warning-new", Severity.WARNING, State.ACTIVE, 1),
            alert("dismissed-escalation-old", Severity.ESCALATION, State.USER_DISMISSED, 50),
            alert("alarm", Severity.ALARM, State.ACTIVE, 20),
            alert("escalation-old", Severity.ESCALATION, State.ACTIVE, 40),
            alert("dismissed-warning-new", Severity.WARNING, State.USER_DISMISSED, 2),
            alert("escalation-new", Severity.ESCALATION, State.ACTIVE, 10),
            alert("warning-old", Severity.WARNING, State.NEVER_ACTIVE, 30),
            alert("none", Severity.NONE, State.ACTIVE, 5));

    @Test
    public void sortsBySeverityThenNewestFirstWithDismissedAlertsLast() {
        List<Alert> sorted = new ArrayList<Alert>(ALERTS);
        Collections.sort(sorted);
        // Dismissed alerts go last and are ordered by time alone: dismissed-warning-new, 2 minutes
        // old, comes before the older dismissed escalation.
        List<String> expected = Arrays.asList("escalation-new", "escalation-old", "alarm", "warning-new", "warning-old",
                "none", "dismissed-warning-new", "dismissed-escalation-old");
        assertEquals(expected, ids(sorted));

        // The same order whatever order the engine sends them in
        Collections.reverse(sorted);
        Collections.sort(sorted);
        assertEquals(expected, ids(sorted));
    }

    @Test
    public void alertsOfTheSameRankAndTimeCompareEqual() {
        Alert alarm = alert("alarm", Severity.ALARM, State.ACTIVE, 20);
        Alert sameTime = alert("other-alarm", Severity.ALARM, State.ACTIVE, 20);
        // The id never breaks a tie, so equal severity, state and time compare 0 in both
        // directions.
        assertEquals(0, alarm.compareTo(alarm));
        assertEquals(0, alarm.compareTo(sameTime));
        assertEquals(0, sameTime.compareTo(alarm));
        Alert dismissed = alert("dismissed", Severity.WARNING, State.USER_DISMISSED, 20);
        // Among dismissed alerts severity does not count either: a warning and an alarm of the
        // same time compare equal.
        assertEquals(0, dismissed.compareTo(alert("other-dismissed", Severity.ALARM, State.USER_DISMISSED, 20)));
    }

    @Test
    public void countsAlertsPerSeverityLeavingOutDismissedOnes() {
        // Escalations 2 and warnings 2, because the dismissed escalation and warning are left out
        // while the NEVER_ACTIVE warning-old is counted. The constructor's 8 matches the list's
        // size here.
        AlertData data = new AlertData(Severity.ESCALATION, 8, ALERTS);
        assertEquals(2, data.getEscalationsCount());
        assertEquals(1, data.getAlarmsCount());
        assertEquals(2, data.getWarningsCount());
        assertEquals(8, data.getAlertCount());

        // An empty list gives zero for every severity.
        AlertData none = new AlertData(Severity.NONE, 0, new ArrayList<Alert>());
        assertEquals(0, none.getEscalationsCount() + none.getAlarmsCount() + none.getWarningsCount());
    }
}
