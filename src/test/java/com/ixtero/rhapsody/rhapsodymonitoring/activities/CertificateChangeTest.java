/*
 * Starts real test engines through AppTestSupport.Engine, each from a named certificate setup, and
 * logs in to them so that the app meets a certificate it has not seen or one that differs from the
 * one it trusted. Each test follows the dialog the app shows, opens its details view where it has
 * one and takes screenshots. It ends with assertFormReset for the user admin. LoginSteps supplies
 * the dialog and form steps, and the two engine fields let tearDown stop every engine a test
 * started, even when the test fails midway.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.File;
import java.util.concurrent.Callable;

import devicecastore.AndroidCAStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3, certificates that change between logins, each answered by its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificateChangeTest {

    /**
     * Fields rather than locals so tearDown can close them; a test that needs only one engine
     * leaves other null.
     */
    private AppTestSupport.Engine engine;
    private AppTestSupport.Engine other;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // Closes both in turn, skipping any a test never started.
        for (AppTestSupport.Engine started : new AppTestSupport.Engine[] {engine, other}) {
            if (started != null) {
                started.close();
            }
        }
    }

    @Test
    public void expiredCertificate() throws Exception {
        engine = AppTestSupport.Engine.start("expired");
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        Dialog expired = loginShows(login.get(), "admin", "password", "certificateExpiry");
        shot(expired, "certificate-expired");
        // Neutral opens the details, neutral on the details closes them, and positive then
        // dismisses the expiry dialog itself.
        click(expired, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(details("expired").contains("Engine"));
        click(AppTestSupport.shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        click(dialog(login.get(), "certificateExpiry"), AlertDialog.BUTTON_POSITIVE);
        assertFormReset(login.get(), "admin");
    }

    @Test
    public void trustedSelfSignedCertificateReplacedByAnother() throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned");
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        // The first login trusts the certificate, so the app now holds one for this host.
        trustAndLogOut(login);
        engine.close();
        // The replacement engine takes the first one's port, so the stored engine address reaches
        // it, now with a different certificate.
        engine = AppTestSupport.Engine.start("selfsigned2", "--port", String.valueOf(engine.port));

        AppTestSupport.tapLogin(login.get(), "admin", "password");
        // The change dialog has its own buttons found by view id, not AlertDialog buttons; each
        // details view is closed with neutral before the same dialog is looked up again.
        Dialog changed = newCertificateDialog();
        shot(changed, "certificate-new");
        changed.findViewById(R.id.newCertificateButton).performClick();
        // The new certificate names the second engine. The previous one is told apart by excluding
        // that name, since both contain Engine.
        assertTrue(details("new").contains("Second Engine"));
        click(AppTestSupport.shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        newCertificateDialog().findViewById(R.id.previousCertificateButton).performClick();
        String previous = details("previous");
        assertTrue(previous, previous.contains("Engine") && !previous.contains("Second Engine"));
        click(AppTestSupport.shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        newCertificateDialog().findViewById(R.id.okButton).performClick();
        // Closing after OK may take a moment, so the test polls for up to 1000 ms until no dialog
        // is on top.
        AppTestSupport.waitFor("the dialog to close", 1000, new Callable<Boolean>() {
            public Boolean call() {
                return AppTestSupport.shownDialog() == null;
            }
        });
        assertFormReset(login.get(), "admin");
    }

    @Test
    public void caChainForAnotherHostName() throws Exception {
        engine = AppTestSupport.Engine.start("ca-otherhost");
        // The CA certificate is added to the device store, so the chain is trusted but issued for
        // another host, which the app answers with its invalid dialog.
        AndroidCAStoreProvider.addCertificate(new File(engine.workDir, "ca.crt"));
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        Dialog invalid = loginShows(login.get(), "admin", "password", "certificateInvalid");
        shot(invalid, "certificate-invalid");
        assertEquals(login.get().getString(R.string.certificate_invalid_message), message(invalid));
        click(invalid, AlertDialog.BUTTON_NEUTRAL);
        assertFormReset(login.get(), "admin");
    }

    @Test
    public void selfSignedCertificateForAnotherHostName() throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned");
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        // engine-alias is this machine too (the tests' hosts file), but the certificate names localhost
        changeEngine(login, "engine-alias", String.valueOf(engine.port));
        // This case ends in the connection-failure dialog rather than in a certificate dialog.
        Dialog refused = loginEndsIn(login.get(), "admin", "password", "unableToConnect");
        click(refused, AlertDialog.BUTTON_NEUTRAL);
        assertFormReset(login.get(), "admin");
    }

    @Test
    public void selfSignedToCaAndBack() throws Exception {
        engine = AppTestSupport.Engine.start("selfsigned");
        other = AppTestSupport.Engine.start("ca");
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        trustAndLogOut(login);
        // The app starts again: the trusted certificate comes back from the app's storage
        login.pause().stop().destroy();
        // resetApp drops the singletons, so the next launch must read the trusted certificate back
        // from storage; the other engine's CA is added before that launch.
        AppTestSupport.resetApp();
        AndroidCAStoreProvider.addCertificate(new File(other.workDir, "ca.crt"));
        login = AppTestSupport.launchApp();

        changeEngine(login, "localhost", String.valueOf(other.port));
        // Moving from a trusted self-signed engine to a CA-issued one brings the update dialog,
        // whose details show the previous certificate: Engine, not Test CA.
        Dialog updated = loginShows(login.get(), "admin", "password", "certificateSelfSignedToCA");
        shot(updated, "certificate-selfsigned-to-ca");
        click(updated, AlertDialog.BUTTON_NEUTRAL);
        String previous = details("selfsigned-to-ca");
        assertTrue(previous, previous.contains("Engine") && !previous.contains("Test CA"));
        click(AppTestSupport.shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        click(dialog(login.get(), "certificateSelfSignedToCA"), AlertDialog.BUTTON_POSITIVE);
        // The old certificate is forgotten, and the login goes on to the security reminder
        click(dialog(login.get(), "security"), AlertDialog.BUTTON_NEGATIVE);
        // The lookup by host name must now give null.
        assertEquals(null, DataServiceImpl.getInstance().getRequestService().getKeyStoreManager().getStoredCertificateForHostName("localhost"));

        // Going back to the self-signed engine, with nothing stored for localhost, brings the
        // CA-to-self-signed dialog, which neutral closes.
        changeEngine(login, "localhost", String.valueOf(engine.port));
        Dialog back = loginShows(login.get(), "admin", "password", "certificateCAToSelfSigned");
        shot(back, "certificate-ca-to-selfsigned");
        assertEquals(login.get().getString(R.string.certificate_update_to_selfsigned_message), message(back));
        click(back, AlertDialog.BUTTON_NEUTRAL);
        assertFormReset(login.get(), "admin");
    }

    /** Trusts the engine's certificate at the first login and declines the security reminder. */
    private static void trustAndLogOut(ActivityController<LoginActivity> login) throws Exception {
        click(loginShows(login.get(), "admin", "password", "showServerTrust"), AlertDialog.BUTTON_POSITIVE);
        click(dialog(login.get(), "security"), AlertDialog.BUTTON_NEGATIVE);
    }

    private static Dialog newCertificateDialog() throws Exception {
        // Polls for up to 20000 ms, since the login round trip to the new engine comes first. The
        // dialog is recognised by its new-certificate button, because another dialog can be on top
        // meanwhile.
        AppTestSupport.waitFor("the new certificate dialog", 20000, new Callable<Boolean>() {
            public Boolean call() {
                Dialog shown = AppTestSupport.shownDialog();
                return shown != null && shown.findViewById(R.id.newCertificateButton) != null;
            }
        });
        return AppTestSupport.shownDialog();
    }

    /** The text of the certificate details dialog on top, after its screenshot. */
    private static String details(String name) throws Exception {
        // Reads whichever dialog is on top, so a details dialog must just have been opened.
        Dialog details = AppTestSupport.shownDialog();
        shot(details, "certificate-details-" + name);
        return ((TextView) details.findViewById(R.id.certificate_detail)).getText().toString();
    }
}
