/*
 * Reads one page of a server-side error-queue search result set identified by id, asking for JSON.
 * On the UI thread it passes the response, together with the id and the background flag, to the
 * error-queue data service; a failed request is logged and arrives there as null.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class GetErrorQueueResultSetAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    private final int id;
    private final boolean background;

    public GetErrorQueueResultSetAsynTask(int id, boolean background) {
        this.id = id;
        this.background = background;
    }

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        RestClient restClient = client[0];
        ClientResponse response = null;
        try {
            String resourcePath = "/search/resultset/" + id;
            AppLog.d("Executing REST API: GET " + restClient.getBaseUri() + resourcePath);
            // Each queryParam call appends a value, so id 42 requests
            // /search/resultset/42?field=COMPONENT&field=NEXT_DESTINATION with the field parameter
            // sent twice.
            response = restClient.resource(resourcePath).queryParam("field", "COMPONENT").queryParam("field", "NEXT_DESTINATION").accept("application/json").get(ClientResponse.class);
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while getting error queue resutset", che);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        DataService dataService = DataServiceImpl.getInstance();
        // Unlike the next-page task, this forwards the id as well as the response.
        dataService.getErrorQueueDataService().processErrorQueueResultSet(response, id, background);
    }
}
