/*
 * Changes the state of one active alert by PUTting a JSON UpdateAlertStateBean to
 * /alerts/active/{id}/state. The bean is built from the alert's severity name, the duration and
 * the change action, and the response goes to the alert data service on the UI thread.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.UpdateAlertStateBean;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class UpdateAlertStateAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

	private final Alert alert;
	private final int duration;
	private final UpdateAlertStateBean.ChangeAction changeAction;

	public UpdateAlertStateAsynTask(Alert alert, int duration, UpdateAlertStateBean.ChangeAction changeAction) {
		this.alert = alert;
		this.duration = duration;
		this.changeAction = changeAction;
	}

	@Override
	protected ClientResponse doInBackground(RestClient... client) {
		RestClient restClient = client[0];
		// Built outside the try block, so a null alert or severity throws out of doInBackground
		// instead of being logged and returned as null.
		UpdateAlertStateBean updateAlertStateBean = new UpdateAlertStateBean(alert.getSeverity().name(), duration, changeAction);
		Gson gson = new GsonBuilder().create();
		ClientResponse response = null;
		try {
			// An alert whose id is 15 gives /alerts/active/15/state.
			String resourcePath = "/alerts/active/" + alert.getId() + "/state";
			AppLog.d("Executing REST API: PUT " + restClient.getBaseUri() + resourcePath);
			response = restClient.resource(resourcePath).accept("application/json").type("application/json").put(ClientResponse.class, gson.toJson(updateAlertStateBean));
		} catch (ClientHandlerException che) {
			AppLog.e("ClientHandlerException while starting updating alert state", che);
		}
		return response;
	}

	@Override
	protected void onPostExecute(ClientResponse response) {
		DataService dataService = DataServiceImpl.getInstance();
		// Neither the alert nor the action is forwarded; processAlertUpdate sees only the
		// response, which is null after a ClientHandlerException.
		dataService.getAlertDataService().processAlertUpdate(response);
	}
}
