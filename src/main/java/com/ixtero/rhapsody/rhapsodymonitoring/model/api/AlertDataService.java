/*
 * Declares the alert side of the data layer. Request methods such as getAlerts, dismissAlert and
 * reactivateAlert return nothing, and the server responses are handled by processAlertsRetrival
 * and processAlertUpdate, which update registered AlertListeners. The remaining methods track
 * which alert ids the user has read: storeReadAlerts and loadReadAlerts persist that set, and
 * processLogout resets the state.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertsJson;
import com.sun.jersey.api.client.ClientResponse;

public interface AlertDataService {
	void registerAlertListener(AlertListener alertListener);

	void unregisterAlertListener(AlertListener alertListener);

	void getAlerts();

	void dismissAlert(Alert alert, int duration);

	void reactivateAlert(Alert alert);

	void processAlertsRetrival(ClientResponse response);

	void processAlertUpdate(ClientResponse response);

	boolean userHasViewAlertsAccessRights();

	boolean isAlertsInitialized();

	AlertsJson getCurrentAlerts();

	void markAlertAsRead(String alertId, Alert.State state, AlertData.Severity severity);

	void markAllAlertsAsRead();

	boolean isAlertRead(String alertId);

	void storeReadAlerts();

	void loadReadAlerts();
	
	void stopAutomaticReadAlertsSave();

	void processLogout();
}
