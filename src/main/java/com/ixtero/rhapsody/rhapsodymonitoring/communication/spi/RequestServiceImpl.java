/*
 * Sends every call to the engine as an Android AsyncTask that runs against one shared RestClient,
 * held in the client field. A login call builds that client from the engine address and, for a
 * real login, the credentials, and then starts a LoginAsynTask. Every later request method checks
 * the client and only logs a warning while it is null. A client must therefore exist first, made
 * by one of the login methods or by reloadClient. logout and closeConnection tear this state down.
 * The KeyStoreManager is created once per service and passed to every client, so certificate and
 * trust state outlive each client rebuild.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ErrorQueueCountAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.GetErrorQueueResultSetAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.GetNextErrorQueueResultSetAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.LoginAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.LogoutAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveAlertsAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask.ComponentType;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask.ComponentAction;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.StartErrorMessagesSearchAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.UpdateAlertStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.UpdateAlertStateBean.ChangeAction;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;

import java.security.GeneralSecurityException;

/**
 * Implementation for the service responsible for communicating with the rhapsody engine.
 */
@SuppressLint("NewApi")
public class RequestServiceImpl implements RequestService {

    /**
     * Prefix that constructBaseUri strips and replaces, so every base URI uses https.
     */
    private static final String UNSECURE_HTTP = "http://";

    /**
     * Current client, passed to each task at launch; rebuilt by the login methods and
     * reloadClient, set to null by closeConnection.
     */
    private RestClient client;

    /**
     * Credentials and address kept only by startLogin so reloadClient can rebuild the same client;
     * resetValues clears them to null.
     */
    private String userName;

    private String password;

    private String engineUrl;

    private String enginePort;

    /**
     * Shared with every RestClient made here; the service passes itself to the manager, so the two
     * refer to each other.
     */
    private final KeyStoreManager keyStoreManager;

    private final String MISSING_CLIENT_ERROR = "The rest client has not been initialised, unable to execute rest call.";

    /**
     * The application context is passed so the manager does not keep the calling Activity.
     */
    public RequestServiceImpl(final PersistentDataStore dataStore, final Context context, final boolean useCertLocation) {
        keyStoreManager = KeyStoreManagerImpl.getInstance(dataStore, context.getApplicationContext(), this, useCertLocation);
    }

    /**
     * Starts a login made only to check whether the server's certificate is trusted; the activity
     * is handed to the LoginAsynTask.
     */
    @Override
    public void startLoginToCheckServerTrust(final String engineUrl, final String enginePort, final Activity activity) {
        final LoginAsynTask requestTask = new LoginAsynTask(activity);
        try {
            // The device certificates and the user's accepted certificates are reloaded first, so
            // this check sees the current trust state.
            keyStoreManager.reloadDeviceCertificates();
            keyStoreManager.reloadAcceptedTrustedCertificatesForUser();
            // The flag must be set before the RestClient is built, because its constructor reads
            // it to decide whether to add basic auth.
            keyStoreManager.setIsCheckingServerTrust(true);
            // Null credentials suit this mode: with the flag true, RestClient adds no basic auth
            // filter.
            client = new RestClient(constructBaseUri(engineUrl, enginePort), null, null, keyStoreManager);
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this
            // task run alongside other requests.
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                requestTask.execute(client);
            }
        } catch (final Exception e) {
            AppLog.e("Exception while starting login request.", e);
        }
    }

    /**
     * Stores the credentials before the client is built, so reloadClient can later recreate it
     * even if this call fails.
     */
    @Override
    public void startLogin(final String engineUrl, final String enginePort, final String username, final String password, final Activity activity) {
        userName = username;
        this.password = password;
        this.engineUrl = engineUrl;
        this.enginePort = enginePort;
        final LoginAsynTask requestTask = new LoginAsynTask(activity);
        try {
            keyStoreManager.reloadAcceptedTrustedCertificatesForUser();
            // Clearing the flag makes the new RestClient send HTTP basic auth with these
            // credentials.
            keyStoreManager.setIsCheckingServerTrust(false);
            client = new RestClient(constructBaseUri(engineUrl, enginePort), username, password, keyStoreManager);

            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                requestTask.execute(client);
            }
        } catch (final Exception e) {
            AppLog.e("Exception while starting login request.", e);
        }
    }

    /**
     * The logout task gets the current client reference, so it still runs after resetValues clears
     * the stored credentials.
     */
    @Override
    public void logout() {
        if (client != null) {
            final LogoutAsynTask requestTask = new LogoutAsynTask();
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                requestTask.execute(client);
            }
        }
        // This runs even when no client exists, and it leaves the client field set; only
        // closeConnection sets it to null.
        resetValues();
    }

    protected String constructBaseUri(final String engineUrl, final String enginePort) {
        final StringBuilder sb = new StringBuilder();
        String host = engineUrl;

        if (engineUrl.startsWith(UNSECURE_HTTP) || engineUrl.startsWith("https://")) {
            if (engineUrl.startsWith(UNSECURE_HTTP)) {
                if (!engineUrl.startsWith("https://")) {
                    host = engineUrl.subSequence(UNSECURE_HTTP.length(), engineUrl.length()).toString();
                    sb.append("https://");
                }
            }
        } else {
            sb.append("https://");
        }
        sb.append(host).append(":").append(enginePort).append("/api");

        return sb.toString();
    }

    @Override
    public void getAlerts() {
        if (client != null) {
            final RetrieveAlertsAsynTask task = new RetrieveAlertsAsynTask();
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }

    @Override
    public void dismissAlert(final Alert alert, int duration) {
        updateAlert(alert, duration, ChangeAction.DISMISS);
    }

    @Override
    public void reactivateAlert(final Alert alert) {
        updateAlert(alert, 0, ChangeAction.REACTIVATE);
    }

    /**
     * Shared by dismiss and reactivate; reactivation always passes a duration of 0.
     */
    private void updateAlert(Alert alert, int duration, ChangeAction changeAction) {
        if (client != null) {
            final UpdateAlertStateAsynTask task = new UpdateAlertStateAsynTask(alert, duration, changeAction);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }

    @Override
    public void getErrorQueueCount(final boolean background) {
        if (client != null) {
            final ErrorQueueCountAsynTask task = new ErrorQueueCountAsynTask(background);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }

	/**
	 * Starts three separate tasks for the same id, for the commpoint, route and webservice types;
	 * on the thread pool they may finish in any order.
	 */
	@Override
	public void getComponentState(int id) {
		if (client != null) {
			RetrieveComponentStateAsynTask compointTask = new RetrieveComponentStateAsynTask(ComponentType.COMMPOINT, id);
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                compointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                compointTask.execute(client);
            }
			
            RetrieveComponentStateAsynTask routeTask = new RetrieveComponentStateAsynTask(ComponentType.ROUTE, id);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                routeTask.execute(client);
            }
            
            RetrieveComponentStateAsynTask webServicesTask = new RetrieveComponentStateAsynTask(ComponentType.WEBSERVICE, id);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            	webServicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
            	webServicesTask.execute(client);
            }
		} else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }

	}
	
	@Override
	public void setComponentState(int id, ComponentType type, ComponentAction action) {
		if (client != null) {
            final SetComponentStateAsynTask setComponentStateTask = new SetComponentStateAsynTask(type, id, action);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                setComponentStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                setComponentStateTask.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
	}
	
    /**
     * After this, every request method only logs MISSING_CLIENT_ERROR until a login or
     * reloadClient builds a new client.
     */
    @Override
    public void closeConnection() {
        if (client != null) {
            // Destroying the Jersey client frees its resources; tasks still holding the old
            // reference would use a destroyed client.
            client.getClient().destroy();
            client = null;
        }
    }
    

    @Override
    public void startErrorQueueMessageSearch(final boolean background) {
        if (client != null) {
            final StartErrorMessagesSearchAsynTask task = new StartErrorMessagesSearchAsynTask(background);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }

    @Override
    public void getErrorQueueSearchResult(final int id, final boolean background) {
        if (client != null) {
            final GetErrorQueueResultSetAsynTask task = new GetErrorQueueResultSetAsynTask(id, background);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }

    @Override
    public void getNextErrorQueueSearchResult(final int id) {
        if (client != null) {
            final GetNextErrorQueueResultSetAsynTask task = new GetNextErrorQueueResultSetAsynTask(id);
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } else {
                task.execute(client);
            }
        } else {
            AppLog.w(MISSING_CLIENT_ERROR);
        }
    }
    
	/**
	 * Rebuilds the client, for example after certificate changes, with the stored credentials;
	 * when any of them is null, such as after logout or before startLogin, it does nothing.
	 */
	@Override
	public void reloadClient() {
		if (engineUrl != null && enginePort != null && userName != null && password != null) {
			try {
				// Unlike the login methods, this does not set the trust-check flag, so the new
				// client uses whatever flag is current.
				client = new RestClient(constructBaseUri(engineUrl, enginePort), userName, password, keyStoreManager);
			} catch (GeneralSecurityException e) {
				AppLog.e("GeneralSecurityException while reloading client.",e);
			}
		}
	}

    @Override
    public KeyStoreManager getKeyStoreManager() {
        return keyStoreManager;
    }

    /**
     * Clears only the stored credentials and the manager's per-user data; the client reference is
     * left as it is.
     */
    private void resetValues() {
        userName = null;
        password = null;
        engineUrl = null;
        enginePort = null;
        keyStoreManager.resetUserSpecificValues();
    }
}
