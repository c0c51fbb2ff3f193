package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.AbstractActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RequestServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.AlertDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ComponentService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ErrorQueueService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the {@link DataService}
 *
 * This class will initialise all the supporting classes and the logs. The data services are also
 * stored here to allow access.
 *
 */
public class DataServiceImpl implements DataService {

    /**
     * Stored log level names map onto these constants by upper-casing, so the preference must hold
     * "low", "high" or "all" in any case; valueOf accepts no other name.
     */
    public enum LogLevel {
        LOW(0),
        HIGH(1),
        ALL(2);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;
    private final PersistentDataStore dataStore;
    private final RequestService requestService;
    private final LoginDataService loginService;
    private final AlertDataService alertService;
    private final ErrorQueueService errorService;
    private final ComponentService componentService;
    private static DataService instance;

    private final List<CommonListener> commonListeners;

    /**
     * Private constructor, not to be instantiated externally.
     *
     * Please use the getInstance method.
     */
    private DataServiceImpl(Context context) {
        this.context = context;
        // The data store is built first because the stored-string lookups below read from it.
        dataStore = new PersistentDataStoreImpl(context);

        // Logging is initialised before the level is applied and before anything else here logs.
        initializeLogs(context);
        loadLogLevel(context);

        // Both certificate settings are read before the request and login services are built,
        // because they are passed into those constructors. A missing flag reads as false.
        boolean useAdditionalCerLocation = retrieveStoredStringAsBoolean(PersistentDataStoreImpl.StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION);
        String location = retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ADDITIONAL_CERT_LOCATION);

        requestService = new RequestServiceImpl(dataStore, context, useAdditionalCerLocation);
        loginService = new LoginDataServiceImpl(dataStore, requestService, useAdditionalCerLocation, location);
        // These services receive this object before commonListeners is assigned below, so they
        // must not call getCommonListeners while they are being constructed.
        alertService = new AlertDataServiceImpl(this, context, requestService, dataStore);
        errorService = new ErrorQueueServiceImpl(this, context, requestService);
        componentService = new ComponentServiceImpl(this, requestService);

        commonListeners = new ArrayList<CommonListener>();

        AppLog.v("Initialised the data service");
    }

    /**
     * Registers a {@link CommonListener} for RESTFull operation affecting the entire application.
     *
     * @param listener - listener implementation.
     */
    @Override
    public void registerCommonListener(CommonListener listener) {
        // Duplicates are ignored, so each listener is told of an event once.
        if (!commonListeners.contains(listener)) {
            commonListeners.add(listener);
        }
    }

    /**
     * Unregisters a {@link CommonListener} for RESTFull operation.
     *
     * @param listener - listener to unregister.
     */
    @Override
    public void unregisterCommonListener(CommonListener listener) {
        // Unregistering a listener that was never registered does nothing.
        if (commonListeners.contains(listener)) {
            commonListeners.remove(listener);
        }
    }

    /**
     * Get all the {@link CommonListener} objects.
     *
     * These are iterated after a REST call to identify common errors and inform all
     * listeners so all windows can be updated.
     *
     * @return all the {@link CommonListener} objects.
     */
    @Override
    public List<CommonListener> getCommonListeners() {
        // This is the live list rather than a copy, so changes made through it alter who is
        // notified.
        return commonListeners;
    }

    /**
     * Initialise the logs
     */
    private void initializeLogs(Context context) {
        AppLog.initialize(context);
    }

    /**
     * Load the log level from the preferences
     */
    private void loadLogLevel(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "low" when the setting was never saved. For example, "high" becomes HIGH.
        String logLevel = defaultSharedPreferences.getString(PersistentDataStoreImpl.LOG_LEVEL_PREFS_NAME, "low");
        AppLog.setLogLevel(LogLevel.valueOf(logLevel.toUpperCase(Locale.ENGLISH)));
        AppLog.d("Set application log level to " + logLevel);
    }

    /**
     * Retrieves the instance of the data service
     *
     * @param context - application context
     * @return the data service instance
     */
    public static DataService getInstance(Context context) {
        // The instance is created once. Later calls ignore their context, so the first context
        // passed is kept for the life of the process.
        if (instance == null) {
            instance = new DataServiceImpl(context);
        }
        return instance;
    }

    /**
     * Retrieves the instance already created.
     *
     * The {@link #getInstance(Context)} must have been called before this to ensure the instance
     * is created. This should only be used if there is no access to the context.
     *
     * @return the data service instance.
     */
    public static DataService getInstance() {
        // Returns null until getInstance(Context) has run at least once.
        return instance;
    }

    /**
     * Retrieve a String from the persistent data store.
     *
     * @param name - the stored string key
     * @return the value if found, null otherwise
     */
    @Override
    public String retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys name) {
        return dataStore.retrieveValue(name);
    }

    /**
     * @return the request service responsible for executing REST transactions
     */
    @Override
    public RequestService getRequestService() {
        return requestService;
    }

    /**
     * @return the login service responsible for authenticating users with the correct credentials.
     */
    @Override
    public LoginDataService getLoginDataService() {
        return loginService;
    }

    /**
     * @return the alert data service responsible maintaining the alert collection.
     */
    @Override
    public AlertDataService getAlertDataService() {
        return alertService;
    }

    /**
     * @return the error queue data service responsible for maintaining the error queue.
     */
    @Override
    public ErrorQueueService getErrorQueueDataService() {
        return errorService;
    }

    /**
     * @return the component service responsible for maintaining the component collection.
     */
    @Override
    public ComponentService getComponentService() {
        return componentService;
    }

    /**
     * Clear the persistent data store.
     */
    @Override
    public void clearPersistenceStore() {
        dataStore.clearStore();
    }

    /**
     * Logout the current User
     */
    @Override
    public void logout() {
        // The login, error queue and alert services clear their user state before the logout
        // broadcast is sent.
        AppGoogleAnalytics.sendEvent("UserSession", "Logout", null, null);
        loginService.logout();
        errorService.processLogout();
        alertService.processLogout();

        AppLog.v("Send logout broadcast");
        Intent logoutIntent = new Intent();
        logoutIntent.setAction(AbstractActivity.LOGOUT_ACTION);
        context.sendBroadcast(logoutIntent);
    }

    /**
     * Retrieve a String from the persistent data store and convert it to an boolean.
     *
     * @param name - the stored string key
     * @return the value if found, false otherwise
     */
    @Override
    public boolean retrieveStoredStringAsBoolean(PersistentDataStoreImpl.StoredStringKeys name) {
        String s = retrieveStoredString(name);
        // Only "true", ignoring case, gives true. For example, "TRUE" gives true, while "yes" or a
        // missing value gives false.
        return  (s != null) ? Boolean.valueOf(s).booleanValue() : false;
    }
}
