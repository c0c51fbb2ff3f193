/*
 * Starts a server-side error-queue search by POSTing a JSON body to /search/errorqueue. It passes
 * the response, with the backgroundSearch flag, to processErrorQueueSearch, the same handler the
 * next-page task uses.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.StartErrorSearchParameters;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class StartErrorMessagesSearchAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    /**
     * Passed to processErrorQueueSearch; GetNextErrorQueueResultSetAsynTask passes false in the
     * same position.
     */
    private final boolean backgroundSearch;

    public StartErrorMessagesSearchAsynTask(boolean backgroundSearch) {
        this.backgroundSearch = backgroundSearch;
    }

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        RestClient restClient = client[0];
        // A fresh Gson with default settings is built on each call.
        Gson gson = new GsonBuilder().create();
        ClientResponse response = null;
        try {
            AppLog.d("Executing REST API: POST " + restClient.getBaseUri() + "/search/errorqueue");
            // Both Accept and Content-Type are JSON; the body is the Gson serialisation of a
            // StartErrorSearchParameters built from 10.
            response = restClient.resource("/search/errorqueue").accept("application/json").type("application/json").post(ClientResponse.class, gson.toJson(new StartErrorSearchParameters(10)));
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while starting error messages search", che);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        DataService dataService = DataServiceImpl.getInstance();
        dataService.getErrorQueueDataService().processErrorQueueSearch(response, backgroundSearch);
    }
}
