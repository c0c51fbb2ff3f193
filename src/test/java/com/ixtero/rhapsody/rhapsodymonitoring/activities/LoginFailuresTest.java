/*
 * Drives the login screen against a local engine into each failure the app reports, from the
 * engine refusing a user to the network being off. Each case runs through failsWith: it taps Login
 * with LoginSteps.loginEndsIn, screenshots the dialog, checks its message, presses OK and asserts
 * the form was reset. Within a test every case reuses the one LoginActivity controller, so each
 * case depends on the previous one having left the form usable again. changeEngine points the
 * screen at another host and port between cases, and the engine started in setUp is closed after
 * every test.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2, login failures: each shows its dialog, and its OK resets the form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFailuresTest {

    /**
     * Engine started fresh for each test; its workDir also holds the server key store that
     * httpsServerWithoutApi reuses.
     */
    private AppTestSupport.Engine engine;
    /**
     * The one login screen that all cases of a test go through in order.
     */
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // One login a minute for each user: the second login of a user gets 429
        engine = AppTestSupport.Engine.start("selfsigned", "--max-requests-per-minute", "1");
        login = AppTestSupport.launchWithEngine(engine);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so no engine outlives its test.
        engine.close();
    }

    @Test
    public void engineRefusesTheLogin() throws Exception {
        failsWith("admin", "wrong", "unauthorised", R.string.exception_unauthorised_message);
        // The user locked logs in twice in a row. The first attempt is refused with noRights, and
        // the second falls inside the one-a-minute limit and gets 429. Swapping these two lines,
        // or spacing them more than a minute apart, changes which dialog shows.
        failsWith("locked", "password", "noRights", R.string.exception_no_rights_message);
        failsWith("locked", "password", "tooManyRequests", R.string.exception_too_many_request_message);
        // A messageId of 0 skips the resource check, because this message is the engine's own
        // text, which the next line checks instead.
        Dialog error = failsWith("broken", "password", "serverError", 0);
        assertEquals("The user store of the engine is not available.", message(error));
    }

    @Test
    public void noApiAtThatAddress() throws Exception {
        // A second server on a free port that speaks HTTPS but has no API.
        HttpsServer other = httpsServerWithoutApi();
        try {
            changeEngine(login, "localhost", String.valueOf(other.getAddress().getPort()));
            // The server presents the engine's certificate, so the connection gets past TLS and
            // the 404 is what the login sees; it ends in the same dialog as a refused connection.
            failsWith("admin", "password", "unableToConnect", R.string.exception_unable_to_login_message);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            other.stop(0);
        }
    }

    @Test
    public void connectionFailures() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the lookup fails before
        // any port is used.
        changeEngine(login, "no-such-host.invalid", "8444");
        failsWith("admin", "password", "unknownHost", R.string.exception_unknown_host_message);

        // A backlog of 1 and no accept(): the TCP connect completes, but nothing ever answers the
        // TLS handshake, so the client's read times out.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            changeEngine(login, "localhost", String.valueOf(silent.getLocalPort()));
            failsWith("admin", "password", "connectionTimeout", R.string.exception_timeout_message);
        } finally {
            // Closing frees the port, which the next case relies on to get a refused connection.
            silent.close();
        }
        // Nothing listens there now
        changeEngine(login, "localhost", String.valueOf(silent.getLocalPort()));
        // A refused connection ends in the same unableToConnect dialog as the 404 server above.
        failsWith("admin", "password", "unableToConnect", R.string.exception_unable_to_login_message);

        // With the default network inactive on the shadow ConnectivityManager, the app sees no
        // network. loginShows is used because it answers no trust dialog on the way.
        shadowOf((ConnectivityManager) login.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Dialog noNetwork = loginShows(login.get(), "admin", "password", "NoInternet");
        shot(noNetwork, "failure-NoInternet");
        assertEquals(login.get().getString(R.string.exception_no_internet_message), message(noNetwork));
        // Only the Login button is checked here, not the full assertFormReset.
        click(noNetwork, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(login.get().findViewById(R.id.login).isEnabled());
    }

    /**
     * Waits for the dialog under the tag, answering a trust dialog if one comes first. It saves
     * the dialog as target/screenshots/failure-<tag>.png and compares its message with the
     * resource when messageId is not 0. It then presses OK and checks that the form kept the user.
     * It returns the dialog so that the caller can still read its message after it has closed.
     */
    private Dialog failsWith(String user, String password, String tag, int messageId) throws Exception {
        Dialog dialog = loginEndsIn(login.get(), user, password, tag);
        shot(dialog, "failure-" + tag);
        if (messageId != 0) {
            assertEquals(login.get().getString(messageId), message(dialog));
        }
        String text = message(dialog);
        // BUTTON_NEUTRAL is the OK button of these error dialogs.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFormReset(login.get(), user);
        return dialog;
    }

    /** An HTTPS server with the engine's certificate that has no /api: it answers 404 to all. */
    private HttpsServer httpsServerWithoutApi() throws Exception {
        // Loads the engine's PKCS12 server key store from its workDir, so that this server
        // presents the same certificate as the engine.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(engine.workDir, "server.p12"));
        keys.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also opens the private key.
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source leave the JDK
        // defaults in place.
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and 5 is the backlog.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A context at "/" matches every path, so every request, /api included, reaches this
        // handler.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
