/*
 * Sorts REST responses into common failure kinds and notifies the shared listeners, and turns
 * stored preference labels into periods in milliseconds. checkForErrorResponseCode checks a null
 * response first, then 401, 403 and 429, then any status from 500 up. Every matching branch except
 * one 500 case calls one method on each listener, and every match returns true so the caller can
 * skip its normal handling. The two parse methods read the default shared preferences, map exact
 * label strings to milliseconds and fall back to a default when the label is missing or unknown.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadErrorResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.sun.jersey.api.client.ClientResponse;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class DataServiceUtils {

    /**
     * Callers pass their own service so the 500 handling below can treat the component service
     * differently.
     */
    public enum RhapsodyService { LOGIN_SERVICE, ALERTS_SERVICE, COMPONENT_SERVICE, ERRORQUEUE_SERVICE };

    /**
     * Helper function to check for common errors for a response from a REST call
     *
     * @param response
     * @param listeners
     * @return true if an error was found
     */
    public static boolean checkForErrorResponseCode(ClientResponse response, List<CommonListener> listeners, NoAccessRightsDialog.AccessRight right, RhapsodyService service)  {
        boolean result = false;

        // A null response counts as a connection timeout; it is checked first because every branch
        // below calls response.getStatus().
        if (response == null) {
            AppLog.v("REST call returned with null response.");
            for(CommonListener l : listeners) {
                l.connectionTimeout();
            }
            result = true;
        } else {
            int statusCode = response.getStatus();
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppLog.v("REST call returned with 401 response.");
                for(CommonListener l : listeners) {
                    l.unauthorised();
                }
                result = true;
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                AppLog.v("REST call returned with 403 response.");
                for(CommonListener l : listeners) {
                    l.noAccessRights(right);
                }
                result = true;
            } else if (statusCode == 429) {
                AppLog.v("REST call returned with 429 response.");
                for(CommonListener l : listeners) {
                    l.tooManyRequests();
                }
                result = true;
            } else if (statusCode >= 500) {
                AppLog.v("REST call returned with " + statusCode + " response.");

                // Handled by respective service.
                if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR && service == RhapsodyService.COMPONENT_SERVICE) {
                    result =  true;
                } else {
                    ReadErrorResponseEntityTask getStringTask = new ReadErrorResponseEntityTask();
                    String errorMsg = null;
                    try {
                        // get() blocks the calling thread until the task has read the body. If it
                        // is interrupted or fails, errorMsg stays null and listeners still receive
                        // serverError(null).
                        errorMsg = getStringTask.execute(response).get();
                    } catch (InterruptedException e) {
                        AppLog.e("InterruptedException while checking for common response errors.", e);
                    } catch (ExecutionException e) {
                        AppLog.e("ExecutionException while checking for common response errors.", e);
                    }
                    AppLog.v("REST call error message is '" + errorMsg + "'");
                    for(CommonListener l : listeners) {
                        l.serverError(errorMsg);
                    }
                    result = true;
                }
            } else {
                // Any other status below 500, such as 200, 201 or 404, is not a common error and
                // is left for the calling service to handle.
                result =  false;
            }
        }
        return result;
    }

    /**
     * Helper function for use by all services to parse the automatic update setting.
     *
     * @param context to resolve the settings
     * @return the automatic update setting in milliseconds.
     */
    public static int parseAutoUpdateSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = preferences.getString(PersistentDataStoreImpl.AUTO_UPDATE_PREFS_NAME, "");
        AppLog.v("Resolve automatic update setting of " + pref);
        // StringUtils.equals is null-safe and case-sensitive, so an empty or unknown label such as
        // "3 Minutes" keeps the one-minute default. For example, "5 Minutes" gives 5 × 60,000 =
        // 300,000 ms.
        int timePeriod = 60000; // default to 1 min

        if (StringUtils.equals(pref, "30 Seconds")) {
            timePeriod = 30000;
        } else if (StringUtils.equals(pref, "1 Minute")) {
            timePeriod = 60000;
        } else if (StringUtils.equals(pref, "2 Minutes")) {
            timePeriod = 120000;
        } else if (StringUtils.equals(pref, "5 Minutes")) {
            timePeriod = 300000;
        } else if (StringUtils.equals(pref, "10 Minutes")) {
            timePeriod = 600000;
        }

        return timePeriod;
    }

    /**
     * Helper function for use by all services to parse the inactivity timeout setting.
     *
     * @param context to resolve the settings
     * @return the inactivity timeout setting in milliseconds.
     */
    public static int parseInactivitySetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = preferences.getString(PersistentDataStoreImpl.INACTIVITY_TIMEOUT_PREFS_NAME, "");
        AppLog.v("Resolve inactivity timeout setting of "+pref);
        // Unmatched labels keep 15 minutes. The largest value, 12 hours = 43,200,000 ms, fits well
        // within int range.
        int timePeriod = 900000; // default to 15 mins

        if (StringUtils.equals(pref, "15 Minutes")) {
            timePeriod = 900000;
        } else if (StringUtils.equals(pref, "30 Minutes")) {
            timePeriod = 1800000;
        } else if (StringUtils.equals(pref, "1 Hour")) {
            timePeriod = 3600000;
        } else if (StringUtils.equals(pref, "2 Hours")) {
            timePeriod = 7200000;
        } else if (StringUtils.equals(pref, "6 Hours")) {
            timePeriod = 21600000;
        } else if (StringUtils.equals(pref, "12 Hours")) {
            timePeriod = 43200000;
        }

        return timePeriod;
    }
}
