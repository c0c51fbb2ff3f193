/*
 * Holds one AlertData, set once in the constructor and exposed read-only through getData.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

public class AlertsJson {
    private final AlertData data;

    public AlertsJson(AlertData data) {
        super();
        this.data = data;
    }

    public AlertData getData() {
        return data;
    }
}
