package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.sun.jersey.api.client.ClientResponse;

/**
 * Error queue counts and paged searches. Each sendToListeners flag decides whether the result goes
 * to listeners or is only cached.
 */
public interface ErrorQueueService {
	void registerErrorQueueListener(ErrorQueueListener errorQueueListener);

	void unregisterErrorQueueListener(ErrorQueueListener errorQueueListener);

	void getErrorQueueCount(boolean sendToListeners);

	void startErrorQueueSearch();

	void getNextErrorQueueMessages();

	void processErrorQueueCount(ClientResponse response, boolean sendToListeners);

	void processErrorQueueSearch(ClientResponse response, boolean sendToListeners);

	/**
	 * pageNumber identifies which page of a search this response belongs to.
	 */
	void processErrorQueueResultSet(ClientResponse response, int pageNumber, boolean sendToListeners);

	boolean userHasErrorQueueCountAccessRights();

	boolean userHasErrorQueueSearchAccessRights();

	void sendCachedErrorMessagesToListeners();

	int getCachedErrorQueueCount();

	public boolean isErrorQueueCountInitialized();

	public void processLogout();
}
