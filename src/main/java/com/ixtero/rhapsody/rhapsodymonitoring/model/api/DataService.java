/*
 * Central access point for the data layer. It hands out the login, alert, error queue and
 * component services and the RequestService. It also holds the CommonListener list that those
 * services pass along for connectivity and error-response handling. Stored strings are read by
 * StoredStringKeys, either raw or as a boolean.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.util.List;

public interface DataService {
	public LoginDataService getLoginDataService();
	
	public AlertDataService getAlertDataService();
	
	public ErrorQueueService getErrorQueueDataService();
	
	public ComponentService getComponentService();
	
	public void registerCommonListener(CommonListener commonListener);
	
	public void unregisterCommonListener(CommonListener commonListener);
	
	public List<CommonListener> getCommonListeners();
	
	public String retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys key);

	public boolean retrieveStoredStringAsBoolean(PersistentDataStoreImpl.StoredStringKeys key);
	
	public void clearPersistenceStore();

	public RequestService getRequestService();

	public void logout();
}
