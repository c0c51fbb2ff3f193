/*
 * Scans an HTML error page in a response body for the error-notification block and returns the
 * message text that follows it. It returns null if there is no such block or if reading fails.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks;

import android.os.AsyncTask;

import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.sun.jersey.api.client.ClientResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class ReadErrorResponseEntityTask extends AsyncTask<ClientResponse, Void, String> {

    @Override
    protected String doInBackground(ClientResponse... clientResponse) {
        ClientResponse response = clientResponse[0];
        InputStream in = response.getEntityInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        String errorMessage = null;
        try {
            // Scanning continues after a match, so if the tag appears twice, the message after the
            // last one is returned.
            while ((line = br.readLine()) != null) {
                // The match is exact, including the four leading tabs, so the same tag with other
                // indentation is not recognised.
                if (StringUtils.equals(line, "\t\t\t\t<div class=\"error-notification\">")) {
                    // The message is the first non-blank line after the notification tag
                    do {
                        line = br.readLine();
                        if (line == null)
                            break;
                        // Only tabs are stripped, so a line of spaces is not empty and would be
                        // taken as the message.
                        line = line.replaceAll("\t", "");
                        if (line.isEmpty())
                            continue;
                        else {
                            errorMessage = line;
                            break;
                        }
                    } while (line != null);
                }
            }
            br.close();
        } catch (IOException ioe) {
            AppLog.e("IOException while reading error message from response", ioe);
        }

        return errorMessage;
    }
}
