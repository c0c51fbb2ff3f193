/*
 * Immutable row data for one error queue message: the component name used as the row title, the
 * text shown after the next label, and the message timestamp.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

import org.joda.time.DateTime;

public class ErrorMessageData implements ErrorMessageDataDisplayItem {

    private final String compName;
    private final String next;
    private final DateTime timestamp;

    public ErrorMessageData(final String compName, final String next, final DateTime timestamp) {
        this.compName = compName;
        this.next = next;
        this.timestamp = timestamp;
    }

    public String getCompName() {
        return compName;
    }

    public String getNext() {
        return next;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
