/*
 * Fetches the error-queue count as plain text from GET /errorqueue/count on a worker thread. Back
 * on the UI thread, it hands the raw response and the caller's background flag to the error-queue
 * data service, which does all the parsing.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class ErrorQueueCountAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    private final boolean background;

    public ErrorQueueCountAsynTask(boolean background) {
        this.background = background;
    }

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        // Only the first client is used, so execute must be given at least one or this line
        // throws.
        RestClient restClient = client[0];
        // Stays null when a ClientHandlerException is caught; onPostExecute still runs and
        // forwards the null.
        ClientResponse response = null;
        try {
            AppLog.d("Executing REST API: GET " + restClient.getBaseUri() + "/errorqueue/count");
            response = restClient.resource("/errorqueue/count").accept("text/plain").get(ClientResponse.class);
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while getting error queue count", che);
        }

        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        DataService dataService = DataServiceImpl.getInstance();
        dataService.getErrorQueueDataService().processErrorQueueCount(response, background);
    }
}
