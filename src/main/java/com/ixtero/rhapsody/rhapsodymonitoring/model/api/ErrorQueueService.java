package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.sun.jersey.api.client.ClientResponse;

/**
 * Error queue counts and paged searches. Each background flag decides whether the result goes
 * to listeners or is only cached.
 */
public interface ErrorQueueService {
	void registerErrorQueueListener(ErrorQueueListener errorQueueListener);

	void unregisterErrorQueueListener(ErrorQueueListener errorQueueListener);

	void getErrorQueueCount(boolean background);

	void startErrorQueueSearch();

	void getNextErrorQueueMessages();

	void processErrorQueueCount(ClientResponse response, boolean background);

	void processErrorQueueSearch(ClientResponse response, boolean backgroundSearch);

	/**
	 * resultSetID identifies the search result set this response belongs to.
	 */
	void processErrorQueueResultSet(ClientResponse response, int resultSetID, boolean backgroundSearch);

	boolean userHasErrorQueueCountAccessRights();

	boolean userHasErrorQueueSearchAccessRights();

	void sendCachedErrorMessagesToListeners();

	int getCachedErrorQueueCount();

	public boolean isErrorQueueCountInitialized();

	public void processLogout();
}
