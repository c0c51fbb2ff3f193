/*
 * Placeholder list item whose only content is the message AlertListAdapter shows in its empty-list
 * layout.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public class AlertListEmpty implements AbstractAlertListData {

    private final String displayMessage;

    public AlertListEmpty(final String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
