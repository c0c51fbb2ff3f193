/*
 * Declares login handling and saved connection settings. The server URL and port, an optional
 * extra certificate location, the username and per-username EULA acceptance are written through
 * the save methods. setServerDetails and getServerUrl/getServerPort sit alongside the saved-value
 * getters. A login starts with an Activity, and its outcome is handled by processLoginResult or
 * processLoginException. isLoginProcessing and stopLoginProcessDialog cover the in-progress state.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import android.app.Activity;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.LoginListener;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

public interface LoginDataService {

	void saveServerCredentials(String newSavedServerUrl, String newSavedServerPort);

	void saveAdditionalCertLocation(Boolean additionalCert, String path);

	void saveUsername(String username);

	void saveUserAcceptedEULA(String username);

	String getSavedServerUrl();

	String getSavedServerPort();

	void registerLoginListener(LoginListener listener);

	void unregisterLoginListener(LoginListener listener);

	void startLoginToCheckServerTrust(final Activity activity);

	void logout();

	void processLoginException(ClientHandlerException error);

	void processLoginResult(ClientResponse response);

	boolean isUsersFirstLogin(String username);

	void setUsersFirstLogin(String username);

	boolean isLoggedIn();

	void processLogout();

	void startLogin(final String userName, final String password, final Activity contextActivity);

	void stopLoginProcessDialog();

	boolean isLoginProcessing();

	void setServerDetails(String serverUrl, String serverPort);

	String getServerPort();

	String getServerUrl();

}
