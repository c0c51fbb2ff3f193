package com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;

/**
 * Listen for incoming alerts
 */
public interface AlertListener {

    /**
     * Once the initial alert data has been initialised
     */
    void alertsInitialized();

    /**
     * Once the alert list has been updated
     * @param alertData contains the loaded alerts
     */
    void alertsUpdated(AlertData alertData);

    /**
     * Once new background alerts has arrived
     * @param newUnreadBackgroundAlertsCount number of new unread background alerts
     */
    void newBackgroundUnreadAlerts(int newUnreadBackgroundAlertsCount);

}
