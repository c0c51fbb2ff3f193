/*
 * Asks the server to start, stop or restart one component by sending PUT to the same
 * /{type}/{id}/state path that the state lookup uses, with the action name as a plain-text body.
 * It then hands the response to the component service.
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

public class SetComponentStateAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

	private final RetrieveComponentStateAsynTask.ComponentType componentType;
	private final int id;
	private final ComponentAction action;

	public SetComponentStateAsynTask(RetrieveComponentStateAsynTask.ComponentType componentType, int id, ComponentAction action) {
		this.componentType = componentType;
		this.id = id;
		this.action = action;
	}

	@Override
	protected ClientResponse doInBackground(RestClient... client) {
		RestClient restClient = client[0];
		ClientResponse response = null;
		try {
			String componentTypePath = componentType.name().toLowerCase(Locale.ENGLISH);
			String resourcePath = "/" + componentTypePath + "/" + id + "/state";
			AppLog.d("Executing REST API: PUT " + restClient.getBaseUri() + resourcePath);
			// For COMMPOINT, id 3 and RESTART, this sends the body RESTART to /commpoint/3/state;
			// no Accept header is set.
			response = restClient.resource(resourcePath).type("text/plain").put(ClientResponse.class, action.name());
		} catch (ClientHandlerException che) {
			AppLog.e("ClientHandlerException while setting component state", che);
		}
		return response;
	}

	@Override
	protected void onPostExecute(ClientResponse response) {
		DataService dataService = DataServiceImpl.getInstance();
		// Only the response is forwarded, without the type or id.
		dataService.getComponentService().processSetComponentState(response);
	}

	/**
	 * The names are sent verbatim as the request body.
	 */
	public enum ComponentAction {
		START, STOP, RESTART
	}
}
