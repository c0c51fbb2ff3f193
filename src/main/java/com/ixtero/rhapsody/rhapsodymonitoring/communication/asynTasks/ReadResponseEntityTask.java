/*
 * Reads the first response's whole entity as a String off the UI thread; with no onPostExecute, it
 * is only available as the task result.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.sun.jersey.api.client.ClientResponse;

public class ReadResponseEntityTask extends AsyncTask<ClientResponse, Void, String> {

	@Override
	protected String doInBackground(ClientResponse... clientResponse) {
		ClientResponse response = clientResponse[0];
		return response.getEntity(String.class);
	}
}
