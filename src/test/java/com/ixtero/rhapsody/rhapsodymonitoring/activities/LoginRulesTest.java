/*
 * Checks, without any network, how LoginDataService turns engine responses and failed requests
 * into LoginListener callbacks, and how CertificateX500PrincipalHelper splits a certificate name.
 * setUp registers a dynamic proxy as the listener, which records each callback's name and its
 * first String argument in calls. assertResult feeds a built ClientResponse to processLoginResult,
 * and assertException feeds a wrapped exception to processLoginException. Both clear calls first
 * and compare the comma-joined record with the expected text. Because the service is the app's
 * singleton, the key store manager's trust-check flag set here changes how the next result is
 * read.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.LoginListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateX500PrincipalHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromCAToSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToCAException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToNewSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLInvalidHostNameException;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the login jobs rest on: how the login service reads the engine's answers and the
 * exceptions of a failed request, and how certificate names are read for the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * The app singleton's login service; every assertion runs against this one instance.
     */
    private LoginDataService service;
    /**
     * Holds the trust-check flag that changes how a 401 is read.
     */
    private KeyStoreManager keyStore;
    /**
     * One entry per callback, as "name" or "name argument", cleared before each feed.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // The Context overload comes first; the lines below use the no-argument form.
        DataServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        service = DataServiceImpl.getInstance().getLoginDataService();
        keyStore = DataServiceImpl.getInstance().getRequestService().getKeyStoreManager();
        // A proxy implements every LoginListener method at once, so any callback the service makes
        // is recorded without the test naming the methods.
        service.registerLoginListener((LoginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoginListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // args is null for methods without parameters, and only a String first
                        // argument is kept. For example, serverError("No user store") is recorded
                        // as "serverError No user store".
                        Object first = args != null && args[0] instanceof String ? args[0] : null;
                        calls.add(method.getName() + (first == null ? "" : " " + first));
                        return null;
                    }
                }));
    }

    @Test
    public void loginResultFollowsTheStatus() throws Exception {
        // 303 counts as success whatever the body, and the service then reports the user as logged
        // in.
        assertResult(303, "", "loginSuccess");
        assertTrue(service.isLoggedIn());
        assertResult(401, "Wrong user name or password", "unauthorised");
        assertResult(403, "User locked may not log in", "noAccessRights");
        assertResult(429, "Too many requests", "tooManyRequests");
        // From an HTML error page, only the text inside the error-notification div is passed on,
        // trimmed of its tabs and newlines. The plain 502 body on the next line gives serverError
        // with no argument.
        assertResult(500, "<html>\n\t\t\t\t<div class=\"error-notification\">\n\n\t\t\t\t\tNo user store\n\t\t\t\t</div>\n", "serverError No user store");
        assertResult(502, "Bad gateway", "serverError");
        assertResult(404, "Not found", "notFoundException");
        // A 200 is not a success: an unexpected page ends in unableToConnect with the body as its
        // argument.
        assertResult(200, "Some other page", "unableToConnect Some other page");
        // The trust check sends no credentials: its 401 goes on to the real login, once
        keyStore.setIsCheckingServerTrust(true);
        assertResult(401, "Authentication required", "proceedLoginForTrustedServer");
        // The flag is cleared by that one 401, so a later 401 would be read as unauthorised again.
        assertFalse(keyStore.isCheckingServerTrust());
        // Set again to show that a status other than 401 is read as usual while the trust check
        // runs.
        keyStore.setIsCheckingServerTrust(true);
        assertResult(404, "Not found", "notFoundException");
    }

    @Test
    public void loginExceptionFollowsTheCauseChain() {
        // The chain walked is ClientHandlerException, then SSLHandshakeException, then the cause
        // passed to handshake. An expired certificate has its own callback, while a bare
        // CertificateException falls back to sslHandshakeException.
        assertException(handshake(new CertificateExpiredException()), "certificateExpiredException");
        assertException(handshake(new CertificateException()), "sslHandshakeException");
        // A CertificateException carrying one of the app's certificate-change exceptions is mapped
        // by that inner cause.
        assertException(handshake(new CertificateException(new SSLChangedFromSSToCAException())), "certificateChangedFromSSToCA");
        assertException(handshake(new CertificateException(new SSLChangedFromCAToSSException())), "certificateChangedFromCAToSS");
        assertException(handshake(new CertificateException(new SSLChangedFromSSToNewSSException())), "certificateChangedFromSSToNewSS");
        assertException(handshake(new CertificateException(new SSLInvalidHostNameException())), "certificateInvalid");
        // A name that fails to parse is treated the same as a host-name mismatch.
        assertException(handshake(new CertificateException(new CertificateParsingException())), "certificateInvalid");
        assertException(handshake(new SSLProtocolException("handshake aborted")), "sslProtocolException");
        // An EOF during the handshake, with the peer hanging up, is reported as a plain connection
        // failure, not as an SSL error.
        assertException(handshake(new EOFException("SSL peer shut down incorrectly")), "unableToConnect");
        // The same protocol error without the handshake wrapper gives the same callback.
        assertException(new SSLProtocolException("read error"), "sslProtocolException");
        assertException(new SocketTimeoutException("Read timed out"), "connectionTimeout");
        assertException(new UnknownHostException("no-such-host.invalid"), "unknownHostException");
        // A plain IOException about host-name verification also ends in certificateInvalid.
        assertException(new IOException("Hostname 'localhost' was not verified"), "certificateInvalid");
        // An unwrapped refused connection ends in the same callback as the EOF case above.
        assertException(new ConnectException("Connection refused"), "unableToConnect");
    }

    @Test
    public void certificateNamesAreReadPartByPart() {
        // The name mixes an escaped comma in CN, a multi-valued part (CN+OU) and a quoted O that
        // holds "=" and ",". Escapes and quotes are removed, and getOU gives "Ops" from the first
        // part, not the later "Engine".
        CertificateX500PrincipalHelper name = new CertificateX500PrincipalHelper(
                new X500Principal("CN=Doe\\, John+OU=Ops, OU=Engine, O=\"A=B, Inc.\", C=NZ"));
        assertEquals("Doe, John", name.getCN());
        assertEquals("Ops", name.getOU());
        assertEquals("A=B, Inc.", name.getO());
        // A missing attribute is null, not an empty string.
        CertificateX500PrincipalHelper bare = new CertificateX500PrincipalHelper(new X500Principal("OU=Engine"));
        assertNull(bare.getCN());
        assertNull(bare.getO());
        assertEquals("Engine", bare.getOU());
    }

    private void assertResult(int status, String body, String expected) throws Exception {
        // Cleared so that only the callbacks of this one response are compared.
        calls.clear();
        // The headers are empty and the body is UTF-8 bytes; the message body workers of a fresh
        // Jersey Client let the service read that body as an entity.
        service.processLoginResult(new ClientResponse(status, new InBoundHeaders(),
                new ByteArrayInputStream(body.getBytes("UTF-8")), Client.create().getMessageBodyWorkers()));
        assertEquals("status " + status, expected, String.join(", ", calls));
    }

    private void assertException(Exception cause, String expected) {
        calls.clear();
        // Jersey reports a failed request as a ClientHandlerException around the real cause, so
        // the service gets the same shape here.
        service.processLoginException(new ClientHandlerException(cause));
        // The failure message shows both the cause and its own cause, to tell apart cases that
        // share a wrapper.
        assertEquals(cause + " / " + cause.getCause(), expected, String.join(", ", calls));
    }

    private static SSLHandshakeException handshake(Exception cause) {
        // The simple class name becomes the message, and initCause makes the given exception
        // reachable through getCause.
        SSLHandshakeException handshake = new SSLHandshakeException(cause.getClass().getSimpleName());
        handshake.initCause(cause);
        return handshake;
    }
}
