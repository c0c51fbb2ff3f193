/*
 * Section header item pairing a title, which AlertListAdapter matches against state and severity
 * names, with the alert count shown in parentheses beside it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public class AlertListHeaders implements AbstractAlertListData {

    private final String sectionTitle;
    private final int alertCount;

    public AlertListHeaders(final String sectionTitle, final int alertCount) {
        this.sectionTitle = sectionTitle;
        this.alertCount = alertCount;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public int getAlertCount() {
        return alertCount;
    }
}
