package com.ixtero.rhapsody.rhapsodymonitoring.communication.api;

import android.app.Activity;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;

/**
 * Service that receive messages from UI and translates those communication into Asyn Tasks
 */
public interface RequestService 
{
	/**
	 * Each request here starts asynchronous work whose result arrives later through the data
	 * services, not through a return value. That is why the request methods return void.
	 */
	public void startLogin(String engineUrl, String enginePort, String username, String password, Activity activity);
	
	public void logout();
	
	/**
	 * Initiates login to the back-end server to check whether the server certificate is trusted.
	 */
	public void startLoginToCheckServerTrust(String engineUrl, String enginePort, Activity activity);
	
	/**
	 * If a communication exception occurred this method is used to reload the rest client
	 */
	public void reloadClient();
	
	public KeyStoreManager getKeyStoreManager();
	
	public void getAlerts();
	
	public void reactivateAlert(Alert currentAlert);
	
	public void dismissAlert(Alert currentAlert, int dismissalTime);
	
	public void getComponentState(int componentId);
	
	public void setComponentState(int componentId, RetrieveComponentStateAsynTask.ComponentType componentType, SetComponentStateAsynTask.ComponentAction action);
	
	/**
	 * background is passed through to the task so its result can be told apart from a request the
	 * user started.
	 */
	public void getErrorQueueCount(boolean background);
	
	public void startErrorQueueMessageSearch(boolean background);
	
	public void getErrorQueueSearchResult(int id, boolean background);
	
	public void getNextErrorQueueSearchResult(int id);

	void closeConnection();
}
