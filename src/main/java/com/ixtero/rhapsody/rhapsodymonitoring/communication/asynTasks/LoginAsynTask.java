/*
 * Probes the server root with GET / and routes the outcome to the login data service. A transport
 * failure goes to processLoginException; any received response, whatever its status, goes to
 * processLoginResult.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public class LoginAsynTask extends AsyncTask<RestClient, Void, ClientResponse> {

    /**
     * Set only on the worker thread when the request fails at transport level, and read afterwards
     * in onPostExecute; AsyncTask makes writes in doInBackground visible there.
     */
    private ClientHandlerException exception;

    public LoginAsynTask(Activity activity) {

    }

    @Override
    protected ClientResponse doInBackground(RestClient... client) {
        RestClient restClient = client[0];
        ClientResponse response = null;
        try {
            AppLog.d("Executing REST API: GET " + restClient.getBaseUri() + "/");
            response = restClient.resource("/").get(ClientResponse.class);
            AppLog.d("Finished executing REST API: GET " + restClient.getBaseUri() + "/");
        } catch (ClientHandlerException che) {
            AppLog.e("ClientHandlerException while logging in", che);
            exception = che;
        }
        return response;
    }

    @Override
    protected void onPostExecute(ClientResponse response) {
        DataService dataService = DataServiceImpl.getInstance();
        // A null response means the catch block ran, so exception is non-null in this branch.
        if (response == null)
            dataService.getLoginDataService().processLoginException(exception);
        else
            dataService.getLoginDataService().processLoginResult(response);
    }

}
