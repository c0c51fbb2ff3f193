package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateTimeTypeConverter;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.ResultSetJson;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ErrorQueueService;
import com.sun.jersey.api.client.ClientResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Implementation of the {@link ErrorQueueService} to handle all operations
 * associated with the Rhapsody Error Queue API.
 *
 */
public class ErrorQueueServiceImpl implements ErrorQueueService, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Besides handling responses, this class rebuilds its polling runnable when preferences
     * change.
     */
    private final Context context;
    private final RequestService requestService;
    private final List<ErrorQueueListener> errorListeners;
    private Thread pollingThread;
    private Runnable pollErrorQueueCount;
    private final DataService dataService;

    private List<SearchResult> allResults;
    private int currentResultSetId;
    private int previousCount;
    private String previousStartMessageId;
    private boolean isMore;
    private boolean isErrorQueueCountEnabled;
    private boolean isErrorQueueListEnabled;
    private boolean isErrorQueueCountInitialized;

    /**
     * Constructor
     *
     * @param requestService to execute the REST calls
     */
    public ErrorQueueServiceImpl(DataService dataService, Context context, RequestService requestService) {
        this.dataService = dataService;
        this.context = context;
        this.requestService = requestService;
        errorListeners = new ArrayList<ErrorQueueListener>();
        pollingThread = null;
        pollErrorQueueCount = createPollingRunnable(this.context);
        allResults = new ArrayList<SearchResult>();
        currentResultSetId = 0;
        // -1 means no count has been seen yet. getCachedErrorQueueCount also returns this value.
        previousCount = -1;
        // "0" means no first message id has been recorded. While it holds, background searches
        // never report new messages.
        previousStartMessageId = "0";
        isMore = false;
        isErrorQueueCountEnabled = true;
        isErrorQueueListEnabled = true;
        isErrorQueueCountInitialized = false;
        AppLog.v("Initialised error queue service");
    }

    /**
     * Registers a {@link com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener} for automatic update operation. This method
     * should be called in the onResume method of an activity to ensure the error queue count is automatically updated.
     *
     * This has been implemented as a service using a separate polling thread. The automatic update will occur
     * at the interval of the automatic update setting regardless of the activity in the application.
     *
     * You must remember to unregister the listener in the onPause method of the same activity to ensure the
     * automatic updates are stopped when the activity is not visible.
     *
     * @param listener - listener implementation.
     */
    @Override
    public void registerErrorQueueListener(ErrorQueueListener listener) {
        if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
            AppLog.v("Registered error queue listener '" + listener.getClass().getName() + "'");
        }
        // Called even for a duplicate listener. A thread starts only if none is running.
        startAutomaticUpdate();
    }

    /**
     * Unregisters a {@link com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener} for automatic update operation.
     *
     * Once there are no more {@link com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener}'s registered the polling thread will
     * be stopped.
     *
     * @param listener - listener to un register.
     */
    @Override
    public void unregisterErrorQueueListener(ErrorQueueListener listener) {
        if (errorListeners.contains(listener)) {
            errorListeners.remove(listener);
            AppLog.v("Unregistered login listener '" + listener.getClass().getName() + "'");
        }
        // Polling stops only after the last listener is gone.
        stopAutomaticUpdate();
    }

    /**
     * Starts the polling thread for automatic updates to the error queue count to bet kept up to date.
     */
    private void startAutomaticUpdate() {
        // At most one polling thread runs at a time.
        if (!errorListeners.isEmpty() && pollingThread==null) {
            AppLog.v("Start automatic update of the error queue");
            pollingThread = new Thread(null, pollErrorQueueCount, "ErrorQueueCountPollingService");
            pollingThread.start();
        }
    }

    /**
     * Stops the polling thread.
     */
    private void stopAutomaticUpdate() {
        if (errorListeners.isEmpty() && pollingThread!=null) {
            AppLog.v("Stop automatic update of the error queue");
            // The interrupt wakes the runnable's sleep and ends its loop. Clearing the reference
            // lets a later registration start a fresh thread with the current runnable.
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    /**
     * Executes the request to the REST API to get the current error queue count.
     *
     * @param background - true if this is an automatic update
     */
    @Override
    public void getErrorQueueCount(boolean background) {
        requestService.getErrorQueueCount(background);
    }

    /**
     * Starts a search on all of the error queue.
     */
    @Override
    public void startErrorQueueSearch() {
        requestService.startErrorQueueMessageSearch(false);
        // A new foreground search starts from an empty collection and has no paging cursor.
        allResults = new ArrayList<SearchResult>();
        currentResultSetId = 0;
        isMore = false;
    }

    /**
     * Starts a search on all of the error queue without immediately retrieving the result set.
     */
    private void startBackgroundErrorQueueSearch() {
        // Unlike a foreground search, this leaves allResults, currentResultSetId and isMore
        // untouched.
        requestService.startErrorQueueMessageSearch(true);
    }

    /**
     * Gets the next error queue messages by providing the current result set ID to the request service.
     */
    @Override
    public void getNextErrorQueueMessages() {
        // currentResultSetId stays 0 until a foreground search's Location header has been
        // processed.
        requestService.getNextErrorQueueSearchResult(currentResultSetId);
    }

    /**
     * Processes the error queue count response. If there is an upward or downward change in the current error queue count this is used
     * to inform that error queue messages have changed. If there is no change the search continues with the hope of finding a new message id.
     *
     * @param response
     * @param background
     */
    @Override
    public void processErrorQueueCount(ClientResponse response, boolean background) {
        AppLog.v("Processing error queue count request result");

        // Inform any listeners that the error queue count has been initialized once.
        if (!isErrorQueueCountInitialized) {
            // This is set before the error check, so listeners hear errorQueueCountInitialized
            // even when the first response is an error.
            isErrorQueueCountInitialized = true;
            for (ErrorQueueListener l : errorListeners) {
                l.errorQueueCountInitialized();
            }
        }

        if (!checkForCommonErrors(response, NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT)) {
            // A successful response restores count rights that an earlier 403 removed.
            isErrorQueueCountEnabled = true;

            ReadResponseEntityTask getStringTask = new ReadResponseEntityTask();
            if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                // The count stays -1 if the body cannot be read or parsed, and that -1 is still
                // passed to listeners.
                int count = -1;
                try {
                    String countStr = getStringTask.execute(response).get();
                    count = Integer.parseInt(countStr);
                } catch (Exception e) {
                    AppLog.e("Exception while processing error queue count.", e);
                }
                // Background requests, such as the one made after a foreground search, refresh the
                // count without notifying listeners.
                if (!background) {
                    for (ErrorQueueListener l : errorListeners) {
                        l.errorQueueCountUpdated(count);
                    }
                }
                // The first count becomes the baseline, so the first response never reports a
                // change.
                if (previousCount == -1) {
                    previousCount = count;
                }

                // If the error queue count has changed, inform the listeners. No need to search for newer results.
                if (count != previousCount && previousCount != -1) {
                    AppLog.v("Error queue count indicates that there are new error messages.");
                    if (!background) {
                        for (ErrorQueueListener l : errorListeners) {
                            l.newBackgroundErrorQueueMessages();
                        }
                    }
                    previousCount = count;
                } else {
                    startBackgroundErrorQueueSearch();
                    AppLog.v("Error queue count has not changed, check initial message id's for error queue changes.");
                }
            }
        } else if (response != null && response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
            // After a 403, count rights are reported as missing until a later successful response
            // or logout.
            isErrorQueueCountEnabled = false;
        }
    }

    /**
     * Checks and returns the error queue search result set response.
     *
     * @param response
     * @param backgroundSearch - true if search is being run in the background.
     */
    @Override
    public void processErrorQueueSearch(ClientResponse response, boolean backgroundSearch) {
        AppLog.v("Processing error queue search request result");
        if (!checkForCommonErrors(response, NoAccessRightsDialog.AccessRight.ERRORQUEUELIST)) {
            isErrorQueueListEnabled = true;

            if (response.getStatus() == HttpURLConnection.HTTP_CREATED) {
                // The result set id is the last path segment of the Location header. For example,
                // a header ending in "/42" gives 42.
                String locationIDStr = response.getHeaders().get("Location").get(0);
                String[] locationIDFields = locationIDStr.split("/");
                int resultSetID = Integer.parseInt(locationIDFields[locationIDFields.length-1]);

                // Only foreground searches move the paging cursor.
                if (!backgroundSearch) {
                    currentResultSetId = resultSetID;
                }
                AppLog.v("Retrieve error queue search result set " + resultSetID);
                requestService.getErrorQueueSearchResult(resultSetID, backgroundSearch);
            } else if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                // If the search result expires, inform the listeners, to enable them to take action.
                for (ErrorQueueListener l : errorListeners) {
                    l.resultSetExpired();
                }
                AppLog.v("Error queue search result set has expired");
            }
        } else if (response != null && response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
            // After a 403, list rights are reported as missing until a later successful search or
            // logout.
            isErrorQueueListEnabled = false;
        }
    }

    /**
     * Converts the search result set JSON string to an {@link com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.ResultSetJson} object
     * and inform any listeners.
     *
     * @param response
     * @param resultSetID
     * @param backgroundSearch - true if search is being run in the background.
     */
    @Override
    public void processErrorQueueResultSet(ClientResponse response, int resultSetID, boolean backgroundSearch) {
        AppLog.v("Processing error queue search result set request result");
        if (!checkForCommonErrors(response, NoAccessRightsDialog.AccessRight.ERRORQUEUELIST)) {
            if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                String jsonString = null;
                ReadResponseEntityTask getStringTask = new ReadResponseEntityTask();
                try {
                    jsonString = getStringTask.execute(response).get();
                } catch (InterruptedException e) {
                    AppLog.e("InterruptedException while processing error queue result set.", e);
                } catch (ExecutionException e) {
                    AppLog.e("ExecutionException while processing error queue result set.", e);
                }
                AppLog.v("Received response for error queue search result set " + resultSetID);
                if (jsonString != null) {
                    // The converter lets Gson fill DateTime fields.
                    Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeTypeConverter()).create();
                    try {
                        ResultSetJson result = gson.fromJson(jsonString, ResultSetJson.class);

                        if (!backgroundSearch) {
                            // Foreground pages accumulate in allResults. isMore stays true while
                            // the server supplies a next URI.
                            allResults.addAll(result.getData().getResults());
                            isMore = (result.getData().getNextUri() != null);

                            for (ErrorQueueListener l : errorListeners) {
                                l.errorQueueMessagesUpdated(allResults, isMore);
                            }

                            if (allResults.size() > 0) {
                                // The newest message id becomes the baseline for background
                                // comparisons. A background count request then refreshes
                                // previousCount without notifying listeners.
                                previousStartMessageId = allResults.get(0).getMessageIdentifier();
                                getErrorQueueCount(true);
                            }
                        } else {
                            // Only the first result is compared against the previous start message id.
                            if (result.getData().getResults().size() > 0) {
                                String newID = result.getData().getResults().get(0).getMessageIdentifier();

                                // Check for new message id's.
                                if (!StringUtils.equals("0", previousStartMessageId) && !StringUtils.equals(previousStartMessageId, newID)) {
                                    for (ErrorQueueListener l : errorListeners) {
                                        l.newBackgroundErrorQueueMessages();
                                    }
                                    // The baseline moves to the new id, so the same change is not
                                    // reported on the next poll.
                                    previousStartMessageId = newID;
                                } else {
                                    // Optimization to ensure the latest ID is used for requesting the next
                                    // queue message.
                                    if (allResults.size() == result.getData().getResults().size()) {
                                        AppLog.v("Replacing the currentResultSetID with the latest resultSetID");
                                        currentResultSetId = resultSetID;
                                    }
                                }
                            }
                        }

                    } catch (JsonSyntaxException jpe) {
                        // Malformed JSON leaves the cached results and cursor as they were.
                        AppLog.e("JsonSyntaxException while processing error queue result set.", jpe);
                    }
                }
            }
        }
    }

    /**
     * Simply returns the cached result set to whatever listeners have called this.
     */
    @Override
    public void sendCachedErrorMessagesToListeners() {
        AppLog.v("Retrieved cached error queue search");
        // Listeners receive the live list, not a copy.
        for (ErrorQueueListener l : errorListeners) {
            l.errorQueueMessagesUpdated(allResults, isMore);
        }
    }

    /**
     * Check the users has the rights to use the error queue count API.
     *
     * @return true if enabled.
     */
    @Override
    public boolean userHasErrorQueueCountAccessRights() {
       return isErrorQueueCountEnabled;
    }

    /**
     * Check the users has the rights to use the error queue search API.
     *
     * @return true if enabled.
     */
    @Override
    public boolean userHasErrorQueueSearchAccessRights() {
        // Searching requires both count and list rights.
        return isErrorQueueCountEnabled && isErrorQueueListEnabled;
    }

    /**
     * Check the error queue count is initialised.
     * @return true it has been intialised
     */
    @Override
    public boolean isErrorQueueCountInitialized() {
        return isErrorQueueCountInitialized;
    }

    /**
     * Update the polling runnable if the setting change.
     *
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a polling thread started after this uses the new runnable. A thread already running
        // keeps its old sleep period.
        pollErrorQueueCount = createPollingRunnable(context);
    }

    /**
     * Delegates the handling of common errors into the DataServiceUtils class.
     *
     * @param response
     * @return
     */
    private boolean checkForCommonErrors(ClientResponse response, NoAccessRightsDialog.AccessRight right) {
    return DataServiceUtils.checkForErrorResponseCode(response, dataService.getCommonListeners(), right, DataServiceUtils.RhapsodyService.ERRORQUEUE_SERVICE);
    }

    /**
     * Creates a runnable that executes on a timed interval updating the error queue count in the background.
     *
     * @param context
     * @return
     */
    private Runnable createPollingRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // Setup any static data here.
                boolean running = true;
                // The interval is read once per thread, so a setting change takes effect only on
                // the next thread.
                int sleepPeriod = DataServiceUtils.parseAutoUpdateSetting(context);
                ActivityUtils utils = new ActivityUtils();

                // Polling loop
                while (running) {
                    // Connectivity is reported to common listeners on every tick, before the count
                    // request.
                    if (utils.isConnected(context)) {
                        AppLog.v("Automatic update of error queue count run.");
                        for(CommonListener l : dataService.getCommonListeners()) {
                            l.hasInternetConnection();
                        }
                        // Polled requests pass false, so listeners receive count updates and
                        // new-message notices.
                        getErrorQueueCount(false);
                    } else  {
                        for(CommonListener l : dataService.getCommonListeners()) {
                            l.noInternetConnection();
                        }
                    }

                    try {
                        // An interrupt is the only way the loop ends. An interrupt that arrives
                        // during the count request makes this sleep throw straight away.
                        Thread.sleep(sleepPeriod);
                    } catch (InterruptedException i) {
                        AppLog.v("Automatic update of error queue count stopped.");
                        running = false;
                    }
                }
            }
        };
    }

    /**
     * Clear the user specific data when the user logouts.
     * This is to get the application back to a clean point.
     */
    @Override
    public void processLogout() {
        // This restores the constructor values, so the next user starts with no baselines.
        // Listeners and the polling thread are left as they are.
        currentResultSetId = 0;
        allResults = new ArrayList<SearchResult>();
        isMore = false;
        previousCount = -1;
        previousStartMessageId = "0";
        isErrorQueueCountEnabled = true;
        isErrorQueueListEnabled = true;
        isErrorQueueCountInitialized = false;
    }

    /**
     * Returns the cached error queue count.
     *
     * @return the cached error queue count.
     */
    @Override
    public int getCachedErrorQueueCount() {
        // Returns -1 until the first successful count after construction or logout.
        return previousCount;
    }
}
