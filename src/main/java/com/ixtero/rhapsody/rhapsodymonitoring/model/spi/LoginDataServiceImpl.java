package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.app.Activity;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.LoginProgressDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.LoginListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromCAToSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToCAException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToNewSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLInvalidHostNameException;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * This is an implementation of the Login Data Service. It handles interactions with the REST API
 * engine with regards to logging in, and the processing of those requests. It also deals with
 * errors from the REST requests.
 */
public class LoginDataServiceImpl implements LoginDataService
{

    /**
     * Private class variables
     */
    private final RequestService requestService;
    private final PersistentDataStore dataStore;
    private final List<LoginListener> loginListeners;
    private String engineUrl;
    private String enginePort;
    private boolean loggedIn;
    private boolean isCheckingServerTrust;
    private LoginProgressDialog loginProgress;
    private boolean isLoginProcessing;

    /**
     * Service constructor - create a new service with a given request service and persistent store
     *
     * @param dataStore         the persistent store that is required
     * @param requestService    the request service that is required
     * @param useAdditionalCertLocation    whether or not to use an additional cert location
     * @param additionalCertLocation    the path to the additional cert location
     */
    public LoginDataServiceImpl(PersistentDataStore dataStore, RequestService requestService,
                                boolean useAdditionalCertLocation, String additionalCertLocation)
    {
        this.requestService = requestService;
        this.dataStore = dataStore;
        this.loginListeners = new ArrayList<>();
        this.loggedIn = false;
        this.isCheckingServerTrust = false;
        this.loginProgress = null;
        this.isLoginProcessing = false;

        if (useAdditionalCertLocation && additionalCertLocation != null) {
            this.requestService.getKeyStoreManager().setAdditionalCertificateLocation(additionalCertLocation);
        }
        // initialise the keystore
        this.requestService.getKeyStoreManager().initialiseKeystore();

        AppLog.v("Initialised the login data service");
    }

    /**
     * Start processing a login
     */
    private void startLoginProcessing()
    {
        this.isLoginProcessing = true;
    }

    /**
     * Stop processing a login
     */
    private void stopLoginProcessing()
    {
        this.isLoginProcessing = false;
    }

    /**
     * Register a login listener
     */
    @Override
    public void registerLoginListener(LoginListener listener)
    {
        if (!loginListeners.contains(listener)) {
            loginListeners.add(listener);
            AppLog.v("Registered login listener '" + listener.getClass().getName() + "'");
        }
    }

    /**
     * Unregister a login listener
     */
    @Override
    public void unregisterLoginListener(LoginListener listener)
    {
        if (loginListeners.contains(listener)) {
            loginListeners.remove(listener);
            AppLog.v("Unregistered login listener '" + listener.getClass().getName() + "'");
        }
    }

    /**
     * Kick of a login chain by executing the asynchronous task that
     * communicates with the webservice
     *
     * @param username  the username entered by the user
     * @param password  the password entered by the user
     * @param activity  the activity that this request is coming from
     */
    @Override
    public void startLogin(String username, String password, Activity activity)
    {
        // The server address and port come from the persistent store, not from the values set by
        // setServerDetails. saveServerCredentials must run first, or the login is skipped and only
        // logged.
        if ((getSavedServerUrl() != null) && (getSavedServerPort() != null) && (username != null) && (password != null)) {
            // attempt login with the given values
            this.isCheckingServerTrust = false;
            startLoginProcessing();
            this.requestService.startLogin(getSavedServerUrl(), getSavedServerPort(), username, password, activity);
        } else {
            // required fields are missing
            AppLog.d("Unable to start login as one or more of the required fields (server address, server port, username or password) is missing");
        }
    }

    /**
     * Kick off an initial login test without passing in any credentials. This can be used to
     * check if a server is trusted. The user can then be prompted to fill out their username
     * and password
     */
    @Override
    public void startLoginToCheckServerTrust(Activity activity)
    {
        if ((getSavedServerUrl() != null) && (getSavedServerPort() != null)) {
            // While this is true, stopProgressDialog leaves the dialog showing after the
            // trust-check result. The dialog stays up until startLogin clears the flag and its own
            // result is processed.
            this.isCheckingServerTrust = true;
            startLoginProcessing();
            startLoginProgressDialog(activity);
            this.requestService.startLoginToCheckServerTrust(getSavedServerUrl(), getSavedServerPort(), activity);
        } else {
            // required fields are missing
            AppLog.d("Unable to check server trust as one or more of the required fields (server address, server port) is missing");
        }
    }

    /**
     * Stop display of the progress dialog
     */
    @Override
    public void stopLoginProcessDialog()
    {
        if (this.loginProgress != null && loginProgress.isShowing()) {
            loginProgress.dismiss();
        }
    }

    /**
     * Set up and show the dialog to display progress
     */
    private void startLoginProgressDialog(Activity activity)
    {
        // Each call replaces the stored dialog. stopLoginProcessDialog can only dismiss the most
        // recently created one.
        this.loginProgress = new LoginProgressDialog(activity);
        if (!loginProgress.isShowing()) {
            loginProgress.setMessage("Logging in...");
            loginProgress.show();
        }
    }

    /**
     * Stop the progress dialog once the result has been displayed. Skip stopping the dialog if this is
     * part of checking the server's trust
     */
    private void stopProgressDialog()
    {
        if (!this.isCheckingServerTrust) {
            stopLoginProcessDialog();
        }
    }

    /**
     * Process the result of a login request from the engine. If the response is a 303 (success) then
     * the user is logged in. Any other response indicates the login was unsuccessful. This method
     * also catches any other strange responses from the engine
     *
     * @param response  the result from the async task attempting login
     */
    @Override
    public void processLoginResult(ClientResponse response)
    {
        AppLog.v("Processing login request result");
        // Cleared before any branch, so isLoginProcessing is false even when the trust-check path
        // returns early.
        stopLoginProcessing();

        // This reads the key store manager's own trust-check flag, not this class's
        // isCheckingServerTrust field. It is reset first so the next response is handled as an
        // ordinary login.
        if (this.requestService.getKeyStoreManager().isCheckingServerTrust()) {
            // process a successful response to checking whether the server is trusted
            this.requestService.getKeyStoreManager().setIsCheckingServerTrust(false);
            // The trust check sends no credentials, so a 401 means the connection was accepted and
            // the engine is asking for authentication. Any other status falls through to normal
            // result handling.
            if (response != null && response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // engine certificate is trusted, continue with login process
                for (LoginListener listener : loginListeners) {
                    listener.proceedLoginForTrustedServer();
                    AppLog.v("Server is trusted. Proceed Login with authentication.");
                }
                // Returns before stopProgressDialog, so the dialog stays visible while listeners
                // continue with an authenticated login.
                return;
            }
        }

        // stop the progress dialog for all other logins
        stopProgressDialog();

        // If a common error code is found, DataServiceUtils has already notified the listeners, so
        // nothing further is sent.
        if (!checkForCommonErrors(response)) {
            for (LoginListener listener : loginListeners) {
                if (response.getStatus() == HttpURLConnection.HTTP_SEE_OTHER) {
                    this.loggedIn = true;
                    listener.loginSuccess();
                    AppLog.v("Login successful.");
                } else if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                    listener.notFoundException();
                    AppLog.v("Login failed with 404 response");
                } else {
                    // extract the response entity and display to the user
                    ReadResponseEntityTask readTask = new ReadResponseEntityTask();
                    // Stays "unknown" if the read is interrupted or fails, and the listener is
                    // still told it was unable to connect.
                    String message = "unknown";
                    try {
                        message = readTask.execute(response).get();
                    } catch (InterruptedException e) {
                        AppLog.e("InterruptedException while processing login result.", e);
                    } catch (ExecutionException e) {
                        AppLog.e("ExecutionException while processing login result.", e);
                    }
                    listener.unableToConnect(message);
                    AppLog.v("Login failed with " + response.getStatus() + " response");
                }
            }
        }
    }

    /**
     * A login request to the engine resulted in an exception. This exception is processed and
     * observers are made aware. The exception can be of many different types, and each one is
     * processed differently eventually executing a call to a method in a LoginListener
     *
     * @param e the exception that occurred
     */
    @Override
    public void processLoginException(ClientHandlerException e)
    {
        // Processing state and the dialog are cleared before dispatch. During a trust check the
        // dialog remains, because isCheckingServerTrust is still set.
        stopLoginProcessing();
        stopProgressDialog();
        AppLog.v("Process login request exception");
        // The cause chain expected here is ClientHandlerException, then SSLHandshakeException,
        // then CertificateException, then the app's certificate-change exceptions.
        if (e.getCause() instanceof SSLHandshakeException) {
            // as an SSL connection is being used to communicate with the rhapsody engine, there are different errors that can occur
            // that have a direct impact on the way in which they will be handled with the user
            if (e.getCause().getCause() instanceof CertificateExpiredException) {
                // certificate has expired
                for (LoginListener listener : this.loginListeners) {
                    listener.certificateExpiredException();
                    AppLog.v("Processing login exception - Certificate Expired Exception", e);
                }
            } else if (e.getCause().getCause() instanceof CertificateException) {
                if (e.getCause().getCause().getCause() instanceof SSLChangedFromSSToCAException) {
                    // cert changed from self-signed to CA
                    for (LoginListener listener : this.loginListeners) {
                        listener.certificateChangedFromSSToCA();
                        AppLog.v("Processing login exception - Certificate changed from Self-Signed to CA");
                    }
                } else if (e.getCause().getCause().getCause() instanceof SSLChangedFromCAToSSException) {
                    // cert changed from CA to self-signed
                    for (LoginListener listener : this.loginListeners) {
                        listener.certificateChangedFromCAToSS();
                        AppLog.v("Processing login exception - Certificate changed from CA to Self-Signed");
                    }
                } else if (e.getCause().getCause().getCause() instanceof SSLChangedFromSSToNewSSException) {
                    // cert changed from old self-signed to new self-signed
                    for (LoginListener listener : this.loginListeners) {
                        listener.certificateChangedFromSSToNewSS();
                        AppLog.v("Processing login exception - Certificate changed from Self-Signed to New Self-signed");
                    }
                } else if (e.getCause().getCause().getCause() instanceof SSLInvalidHostNameException) {
                    // cert had an invalid hostname
                    for (LoginListener listener : this.loginListeners) {
                        listener.certificateInvalid();
                        AppLog.v("Processing login exception - Invalid certificate - Hostname was not vertified");
                    }
                } else if (e.getCause().getCause().getCause() instanceof CertificateParsingException || e.getCause().getCause().getCause() instanceof CertificateEncodingException) {
                    // cert was unable to be read
                    for (LoginListener listener : this.loginListeners) {
                        listener.certificateInvalid();
                        AppLog.v("Processing login exception - Invalid certificate");
                    }
                } else {
                    for (LoginListener listener : this.loginListeners) {
                        listener.sslHandshakeException();
                        AppLog.v("Processing login exception - SSLHandshakeException", e);
                    }
                }
            } else if (e.getCause().getCause() instanceof SSLProtocolException) {
                for (LoginListener listener : this.loginListeners) {
                    listener.sslProtocolException();
                }
                AppLog.v("Login failed with SSLProtocol exception", e);
            } else {
                for (LoginListener listener : this.loginListeners) {
                    listener.unableToConnect(e);
                }
                AppLog.v("Login failed with SSLHandshake exception", e);
            }
        } else if (e.getCause() instanceof SocketTimeoutException) {
            // the connection to the server timed out
            for (LoginListener listener : this.loginListeners) {
                listener.connectionTimeout();
            }
            AppLog.v("Login failed with connection timeout", e);
        } else if (e.getCause() instanceof UnknownHostException) {
            for (LoginListener listener : this.loginListeners) {
                listener.unknownHostException();
            }
            AppLog.v("Login failed with unknown host exception", e);
        } else if ((e.getCause() != null && e.getCause().getCause() instanceof SSLProtocolException) || e.getCause() instanceof SSLProtocolException) {
            for (LoginListener listener : this.loginListeners) {
                listener.sslProtocolException();
            }
            AppLog.v("Login failed with SSLProtocol exception", e);
        } else if (e.getCause() instanceof IOException) {
            String message = e.getCause().getMessage();
            // Hostname failures for self-signed certificates arrive only as a plain IOException.
            // They are recognised by case-sensitive message text that must contain both "Hostname"
            // and "not verified".
            if (message != null && message.contains("Hostname") && message.contains("not verified")) {
                // this occurs if the hostname of the self-signed certificate is invalid
                for (LoginListener listener : this.loginListeners) {
                    listener.certificateInvalid();
                    AppLog.v("Processing login exception - Invalid certificate - Hostname was not vertified");
                }
            } else {
                for (LoginListener listener : this.loginListeners) {
                    listener.unableToConnect(e);
                }
                AppLog.v("Login failed", e);
            }
        } else {
            for (LoginListener listener : this.loginListeners) {
                listener.unableToConnect(e);
            }
            AppLog.v("Login failed", e);
        }
    }

    /**
     * Save the Engine URL and Port to local storage
     *
     * @param engineUrl the engine URL
     * @param port      the engine port
     */
    @Override
    public void saveServerCredentials(String engineUrl, String port)
    {
        // Keeps the in-memory values and the stored values in step. startLogin reads only the
        // stored pair.
        this.setServerDetails(engineUrl, port);
        this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL, engineUrl);
        this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.PORT, port);
    }

    /**
     * Save whether or not the user is using an additional certificate location in the keystore and the
     * path to that location if applicable
     *
     * @param useAdditionalCertLocation  whether or not to use an additional certificate location in the keystore
     * @param additionalCertLocation    the path to the additional certificate location
     */
    @Override
    public void saveAdditionalCertLocation(Boolean useAdditionalCertLocation, String additionalCertLocation)
    {
        // The flag is auto-unboxed at the next line, so a null Boolean throws
        // NullPointerException. It is stored as the text "true" or "false".
        this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.USE_ADDITIONAL_CERT_LOCATION, useAdditionalCertLocation.toString());
        if (useAdditionalCertLocation) {
            this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.ADDITIONAL_CERT_LOCATION,
                    additionalCertLocation);
            this.requestService.getKeyStoreManager().setAdditionalCertificateLocation(
                    additionalCertLocation);
        } else {
            this.requestService.getKeyStoreManager().removeAdditionalCertificateLocation();
        }
    }

    /**
     * Save the value of whether the user has accepted the EULA to local storage
     *
     * @param acceptedEULA  the answer to whether the user accepted the EULA
     */
    @Override
    public void saveUserAcceptedEULA(String acceptedEULA)
    {
        // A null answer leaves any earlier stored answer unchanged.
        if (acceptedEULA != null)
            this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME, acceptedEULA);
    }

    /**
     * Save the username to local storage
     *
     * @param username  the username
     */
    @Override
    public void saveUsername(String username)
    {
        this.dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.USERNAME, username);
    }

    /**
     * Return whether or not the current user has logged in to this service before
     *
     * @return  whether or not the current user has logged in to this service before
     */
    @Override
    public boolean isUsersFirstLogin(String username)
    {
        // The username argument is not used. The stored USERNAME, ENGINEURL and PORT form the
        // lookup key, so they must already be saved for the current user.
        String prevLoggedIn = this.dataStore
                .retrievePerUserPerServerValue(PersistentDataStoreImpl.StoredStringKeys.PREVIOUSLYLOGGEDIN_V2);
        // A missing entry comes back as "", and Boolean.valueOf("") is false. Any value other than
        // "true" (in any case) therefore counts as a first login.
        return !Boolean.valueOf(prevLoggedIn);
    }

    /**
     * Set the user as having logged in for the current user in the current server on the current port
     */
    @Override
    public void setUsersFirstLogin(String username)
    {
        // The flag is filed under the stored username and server, not under the username argument.
        this.dataStore.storePerUserPerServerValue(
                PersistentDataStoreImpl.StoredStringKeys.PREVIOUSLYLOGGEDIN_V2, String.valueOf(true));
    }

    /**
     * Log out from the server
     */
    @Override
    public void logout()
    {
        AppLog.v("Login service process logout");
        // logout goes through the request service and clears the logged-in flag. processLogout
        // only closes the connection.
        this.requestService.logout();
        this.loggedIn = false;
    }

    /**
     * Close the connection
     */
    @Override
    public void processLogout()
    {
        this.requestService.closeConnection();
    }

    /**
     * Returns login processing state
     *
     * @return true if login is still processing or false
     */
    @Override
    public boolean isLoginProcessing()
    {
        return this.isLoginProcessing;
    }

    /**
     * Check the response for common errors, and alert all listeners
     *
     * @param response  The response from the engine that may have a common error code
     * @return  True if there is a common error, or false if not
     */
    private boolean checkForCommonErrors(ClientResponse response)
    {
        // Copied into a List<CommonListener> because a List<LoginListener> cannot be passed where
        // List<CommonListener> is expected. The copy also leaves loginListeners untouched by the
        // check.
        List<CommonListener> listeners = new ArrayList<>(this.loginListeners);
        return DataServiceUtils.checkForErrorResponseCode(response, listeners, NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT,
                DataServiceUtils.RhapsodyService.LOGIN_SERVICE);
    }

    /**
     * Set the server's URL and Port - the values are stored in local variables
     *
     * @param engineUrl the server engine URL
     * @param enginePort      the server engine port
     */
    @Override
    public void setServerDetails(String engineUrl, String enginePort)
    {
        // Only the in-memory fields change. Nothing is persisted, and startLogin does not use
        // these values.
        this.engineUrl = engineUrl;
        this.enginePort = enginePort;
    }

    /**
     * Returns the server's URL that has been set
     *
     * @return  the server's URL
     */
    @Override
    public String getServerUrl()
    {
        return this.engineUrl;
    }

    /**
     * Returns the server's port that has been set
     *
     * @return  the server's port
     */
    @Override
    public String getServerPort()
    {
        return this.enginePort;
    }

    /**
     * Return the Engine's URL from the persistent store
     *
     * @return the server url or null if it is not set
     */
    @Override
    public String getSavedServerUrl()
    {
        return this.dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
    }

    /**
     * Return the Engine's port from the persistent store
     *
     * @return the server port or null if it is not set
     */
    @Override
    public String getSavedServerPort()
    {
        return this.dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.PORT);
    }

    /**
     * Return whether or not the current user is logged in
     *
     * @return  whether or not the user is logged in
     */
    @Override
    public boolean isLoggedIn()
    {
        return this.loggedIn;
    }
}
