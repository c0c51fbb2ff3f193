package com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;

/**
 * Common errors used by all activities
 */
public interface CommonListener {

    /**
     * If there is a server error like there server is down
     * @param error description of the error
     */
    void serverError(String error);

    /**
     * If there is a server error like there server is down
     * @param error description of the error
     * @param title title of the error dialog
     */
    void serverError(String error, String title);

    /**
     * Once there is internet connection, this method will be called indicating you can fire a request
     */
    void hasInternetConnection();

    /**
     * Once there no internet connection, this method will be called so that we can show the dialog box
     */
    void noInternetConnection();

    /**
     * The API reported connection timeout
     */
    void connectionTimeout();

    /**
     * 401 - Unauthorized request
     */
    void unauthorised();

    /**
     * 429 - Too many requests
     */
    void tooManyRequests();

    //user tries to access a section of the application that is restricted by role
    void noAccessRights(NoAccessRightsDialog.AccessRight right);

}
