/*
 * Checks the trust decisions of the key store manager the way AppTrustManager asks for them on
 * each connection, using certificates made by short-lived engines. A self-signed chain is first
 * refused and recorded as the untrusted certificate. Once the user trusts it, it passes from then
 * on for that user at that host, and for no other user or host. A chain signed by a CA added to
 * the device store passes for a user who has trusted nothing. Because the manager reads the user
 * and host saved through the login service, as() must run before each check.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.AppTrustManager;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import devicecastore.AndroidCAStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The key store manager's trust decisions as the app's trust manager asks for them: a user's trust
 * in a self-signed certificate holds for that user and host only; a CA chain needs no one's trust.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustRulesTest {

    /**
     * Saves the user and host that the trust decisions are made for.
     */
    private LoginDataService login;
    /**
     * The key store manager whose trust decisions are checked.
     */
    private KeyStoreManager keyStore;

    @Test
    public void selfSignedTrustIsPerUserAndHostCaTrustIsNot() throws Exception {
        // Engines are started and closed only to have them generate their certificates into their
        // workDir.
        File selfSignedDir = certificates("selfsigned");
        File caDir = certificates("ca");
        // Reset after the certificates exist and before the CA is added, so the added CA survives
        // into the test.
        AppTestSupport.resetApp();
        // With the CA in the device store, the CA chain below verifies without any user's trust.
        AndroidCAStoreProvider.addCertificate(new File(caDir, "ca.crt"));
        DataServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        login = DataServiceImpl.getInstance().getLoginDataService();
        keyStore = DataServiceImpl.getInstance().getRequestService().getKeyStoreManager();
        X509Certificate[] selfSigned = {read(new File(selfSignedDir, "server.crt"))};
        // The CA chain is the server certificate first, then the CA.
        X509Certificate[] caChain = {read(new File(caDir, "server.crt")), read(new File(caDir, "ca.crt"))};

        as("admin", "127.0.0.1");
        // The refused certificate is kept as the untrusted one, which the trust dialog shows.
        assertRefused(selfSigned);
        assertEquals(selfSigned[0], keyStore.getUntrustedCertificate()[0]);
        keyStore.setUserActionToTrustCertificate(true);
        check(selfSigned);
        // The user's choice is used up by the check that applied it, and the next check passes on
        // the stored trust alone.
        assertFalse(keyStore.doesUserWantsToTrustCertificate());
        check(selfSigned);

        as("viewer", "127.0.0.1");
        // Trust is per user: another user at the same host is refused.
        assertRefused(selfSigned);
        as("admin", "localhost");
        // Trust is per host: the same user at another name for the same machine is refused.
        assertRefused(selfSigned);

        as("viewer", "localhost");
        // This user has trusted nothing, yet the CA chain passes, and the host is then marked as
        // CA-trusted.
        check(caChain);
        assertTrue(keyStore.isCurrentHostCATrusted());
    }

    private File certificates(String kind) throws Exception {
        AppTestSupport.Engine engine = AppTestSupport.Engine.start(kind);
        engine.close();
        return engine.workDir;
    }

    private void as(String user, String host) {
        // The port is always 8444 here; only the user and host vary.
        login.saveUsername(user);
        login.saveServerCredentials(host, "8444");
        // Must follow the two saves, so that the trust loaded is that of the new user and host.
        keyStore.reloadAcceptedTrustedCertificatesForUser();
    }

    /** Checks the chain as the app's trust manager does for each connection. */
    private void check(X509Certificate[] chain) throws Exception {
        // A default trust manager built on the app's own key store, wrapped in AppTrustManager,
        // stands in for the trust manager of a real connection.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore.getClientKeyStore());
        // The chain is cloned so that the check cannot change the caller's array.
        new AppTrustManager((X509TrustManager) factory.getTrustManagers()[0], keyStore).checkServerTrusted(chain.clone(), "RSA");
    }

    /** Refused as a certificate the user has not trusted yet: the trust dialog's case. */
    private void assertRefused(X509Certificate[] chain) throws Exception {
        // A refusal without a cause is the untrusted-certificate case. A CertificateException with
        // a cause stands for the other certificate failures, such as the certificate-change causes
        // that LoginRulesTest maps.
        try {
            check(chain);
            fail("trusted without the user's trust");
        } catch (CertificateException e) {
            assertNull(e.getCause());
        }
    }

    private static X509Certificate read(File file) throws Exception {
        // The stream is closed in the finally block even when parsing fails.
        FileInputStream in = new FileInputStream(file);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }
}
