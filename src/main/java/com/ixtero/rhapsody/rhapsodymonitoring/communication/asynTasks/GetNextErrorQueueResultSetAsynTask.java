/*
 * Advances an existing search result set with an empty-bodied POST to /search/resultset/{id}/next,
 * expecting JSON. It passes the response to the same handler that receives a newly started search,
 * not to the result-set handler.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class GetNextErrorQueueResultSetAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    private final int id;

    /**
     * No background flag is taken, unlike the other error-queue tasks.
     */
    public GetNextErrorQueueResultSetAsynTask(int id) {
        this.id = id;
    }

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        RestClient restClient = client[0];
        ClientResponse response = null;
        try {
            // For id 42 the path is /search/resultset/42/next.
            String resourcePath = "/search/resultset/" + id + "/next";
            AppLog.d("Executing REST API: POST " + restClient.getBaseUri() + resourcePath);
            response = restClient.resource(resourcePath).accept("application/json").post(ClientResponse.class);
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while getting next error queue resultset", che);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        DataService dataService = DataServiceImpl.getInstance();
        // The flag is fixed at false here and the id is not forwarded, so the handler gets only
        // the response.
        dataService.getErrorQueueDataService().processErrorQueueSearch(response, false);
    }
}
