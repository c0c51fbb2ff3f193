/*
 * Requests the active alerts as JSON from GET /alerts/active on a worker thread, then passes the
 * response to the alert data service on the UI thread.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class RetrieveAlertsAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

	@Override
	protected ClientResponse doInBackground(RestClient... client) {
		// Only the first client passed to execute is used.
		RestClient restClient = client[0];
		// Left null if a ClientHandlerException occurs, so processAlertsRetrival must accept null
		// as the failure case.
		ClientResponse response = null;
		try {
			AppLog.d("Executing REST API: GET " + restClient.getBaseUri() + "/alerts/active");
			response = restClient.resource("/alerts/active").accept("application/json").get(ClientResponse.class);
		} catch (ClientHandlerException che) {
			AppLog.e("ClientHandlerException while retrieving alerts", che);
		}
		return response;
	}

	@Override
	protected void onPostExecute(ClientResponse response) {
		DataService dataService = DataServiceImpl.getInstance();
		dataService.getAlertDataService().processAlertsRetrival(response);
	}

}
