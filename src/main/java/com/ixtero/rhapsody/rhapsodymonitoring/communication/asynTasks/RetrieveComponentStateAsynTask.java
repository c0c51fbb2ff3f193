/*
 * Fetches the plain-text state of one component, building the path from its type and id. On the UI
 * thread it hands the response, with that type and id, to the component service. The nested enums
 * name the component kinds used in paths and a list of state names.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Locale;

public class RetrieveComponentStateAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

	private final ComponentType componentType;
	private final int id;

	public RetrieveComponentStateAsynTask(ComponentType componentType, int id) {
		this.componentType = componentType;
		this.id = id;
	}

	@Override
	protected ClientResponse doInBackground(RestClient... client) {
		RestClient restClient = client[0];
		ClientResponse response = null;
		try {
			String componentTypePath = componentType.name().toLowerCase(Locale.ENGLISH);
			// ROUTE with id 7 gives /route/7/state.
			String resourcePath = "/" + componentTypePath + "/" + id + "/state";
			AppLog.d("Executing REST API: GET " + restClient.getBaseUri() + resourcePath);
			response = restClient.resource(resourcePath).accept("text/plain").get(ClientResponse.class);
		} catch (ClientHandlerException che) {
			AppLog.e("ClientHandlerException while retrieving component state", che);
		}
		return response;
	}

	@Override
	protected void onPostExecute(ClientResponse response) {
		DataService dataService = DataServiceImpl.getInstance();
		dataService.getComponentService().processComponentStateRetrival(response, componentType, id);
	}

	/**
	 * Each constant's lowercased name becomes the first path segment.
	 */
	public enum ComponentType {
		COMMPOINT,
		ROUTE,
		WEBSERVICE,
		SYSTEM,
		UNKNOWN
	}

	public enum ComponentState {
		INITIALIZING,
		STOPPED,
		STOPPING,
		RUNNING,
		RETRYING,
		STARTING,
		NOT_CONFIGURED,
		DELETED,
		ERROR
	}
}
