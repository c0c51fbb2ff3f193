/*
 * Sends DELETE / to end the server session, then always calls processLogout on the UI thread.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class LogoutAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        RestClient restClient = client[0];
        ClientResponse response = null;
        try {
            AppLog.d("Executing REST API: DELETE " + restClient.getBaseUri() + "/");
            // The response is only returned and never inspected, so a failed or refused delete
            // still leads to the local logout.
            response = restClient.resource("/").delete(ClientResponse.class);
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while logging out", che);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        // processLogout takes no arguments, so neither the status nor a caught
        // ClientHandlerException reaches it.
        DataService dataService = DataServiceImpl.getInstance();
        dataService.getLoginDataService().processLogout();
    }
}
