package com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners;

import com.sun.jersey.api.client.ClientHandlerException;

/**
 * When authenticating a user the following callbacks can be triggered
 */
public interface LoginListener extends CommonListener {

    /**
     * Once a user has been successfully authenticated
     */
    void loginSuccess();

    /**
     * If an SSL Handshake exception has been thrown
     */
    void sslHandshakeException();

    /**
     * If the certificate has expired
     */
    void certificateExpiredException();

    /**
     * If the server could not be connected to
     */
    void unableToConnect(ClientHandlerException exception);

    /**
    * If the server could not be connected to, with a message describing why
    */
    void unableToConnect(String message);

    /**
     * If there is a certificate exception
     * @param e the exception thrown
     */
    void certificateException(ClientHandlerException e);

    /**
     * If an SSL protocol exception has been thrown
     */
    void sslProtocolException();

    /**
     * When the rest service end point has not been found (message based services)
     */
    void notFoundException();

    /**
     * When the certificate has changed from a self-signed one to a new self-signed one
     */
    void certificateChangedFromSSToNewSS();

    /**
     * When the certificate is invalid
     */
    void certificateInvalid();

    /**
     * When the certificate has changed from a self-signed one to a CA-signed one
     */
    void certificateChangedFromSSToCA();

    /**
     * When the certificate has changed from a CA-signed one to a self-signed one. This is the
     * reverse of certificateChangedFromSSToCA; shared server and connection errors come from
     * CommonListener.
     */
    void certificateChangedFromCAToSS();

    /**
     * When the login can proceed for a trusted server
     */
    void proceedLoginForTrustedServer();

    /**
     * If an UnknownHostException has been thrown
     */
    void unknownHostException();

}
