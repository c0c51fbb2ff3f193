/*
 * Checks the certificates the app trusts in two ways. The first test goes through the screens: a
 * self-signed engine's certificate is trusted at login, then found, shown and deleted in the
 * installed-certificates list, and the next login asks again. The other tests work on
 * KeyStoreManager directly, with restart standing in for a new process so that whatever survives
 * comes only from storage. chain builds the one-certificate chains they add and delete, and a user
 * name is stored first because trust is tied to it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.LoginDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl.StoredStringKeys;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The installed certificates: those the user trusted at login, their details and their deletion.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificatesTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void aCertificateTrustedAtLoginIsListedShownAndDeletedAndTheNextLoginAsksAgain() throws Exception {
        // try-with-resources stops the engine even when an assertion fails.
        try (AppTestSupport.Engine engine = AppTestSupport.Engine.start("selfsigned")) {
            ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
            ActivityController<TabActivity> tabs = AppTestSupport.logIn(login, "admin", "password");
            // Login is stopped while the tabs show, the logout menu item ends the tabs, and login
            // is then restarted, the order of going back to it.
            login.pause().stop();
            shadowOf(tabs.get()).clickMenuItem(R.id.menu_logout);
            tabs.pause().stop().destroy();
            login.restart().start().resume();
            // After the deletion, the same login must bring up the trust dialog again.
            deleteTheTrustedCertificate(login);
            AppTestSupport.tapLogin(login.get(), "admin", "password");
            AppTestSupport.waitForDialog(login.get(), "showServerTrust");
        }
    }

    /** Settings, Installed certificates: the trusted one is listed; its details, Delete, confirmation. */
    private void deleteTheTrustedCertificate(ActivityController<LoginActivity> login) throws Exception {
        // The login screen's set_up_server button opens the settings, whose installed-certificates
        // preference opens the list.
        login.get().findViewById(R.id.set_up_server).performClick();
        ActivityController<ApplicationSettingsActivity> settings = AppTestSupport.startedActivity(login.get(), ApplicationSettingsActivity.class);
        AppTestSupport.clickPreference(SettingsTestSupport.preferences(settings.get()), "settingsInstalledCertificates");
        CertificateListActivity list = AppTestSupport.startedActivity(settings.get(), CertificateListActivity.class).get();
        ListView rows = (ListView) list.findViewById(R.id.certificates_list);
        // One row, labelled with the certificate's host name localhost.
        assertEquals(1, rows.getCount());
        assertEquals("localhost", rows.getItemAtPosition(0));
        AppTestSupport.screenshot(list.getWindow().getDecorView(), new File("target/screenshots/certificate-list.png"));

        // Tapping the row opens the details dialog, found by its fragment tag; its text carries
        // the common name.
        shadowOf(rows).performItemClick(0);
        Dialog details = AppTestSupport.waitForDialog(list, "certifiateDetail").getDialog();
        String text = ((TextView) details.findViewById(R.id.certificate_detail)).getText().toString();
        assertTrue(text, text.contains("Common name: localhost"));
        AppTestSupport.screenshot(details.getWindow().getDecorView(), new File("target/screenshots/certificate-details.png"));

        // Positive only closes the details. On the second opening, negative starts the deletion
        // and the positive after it confirms.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(details.isShowing());
        shadowOf(rows).performItemClick(0);
        details = AppTestSupport.waitForDialog(list, "certifiateDetail").getDialog();
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(details.isShowing());
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.certificate_detail_delete_success_message),
                shadowOf((AlertDialog) AppTestSupport.shownDialog()).getMessage().toString());
        // The success dialog's neutral button closes it, and the list is then empty.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, rows.getCount());
    }

    private static X509Certificate[] chain(String commonName) throws Exception {
        File file = SettingsTestSupport.certificate(File.createTempFile("cert", ".crt"), commonName);
        try (FileInputStream in = new FileInputStream(file)) {
            // The file holds one certificate made for the given name, parsed back as X.509 into a
            // chain of length one.
            return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)};
        }
    }

    /** Drops the app's singletons and starts its data service again, as a new process does. */
    private static KeyStoreManager restart() throws Exception {
        // getInstance with the application builds the data service again after the reset, so the
        // key store returned is read back from storage.
        AppTestSupport.resetApp();
        return DataServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getRequestService().getKeyStoreManager();
    }

    @Test
    public void aTrustedCertificateWithoutACommonNameIsListedAsNotGiven() throws Exception {
        // A user name is stored first because trust is tied to the stored user, as the last test
        // shows.
        new PersistentDataStoreImpl(RuntimeEnvironment.getApplication()).storeValue(StoredStringKeys.USERNAME, "admin");
        // The name given holds only an organisation and no common name, so the row shows the
        // certificate_detail_missing text.
        restart().addCertificateChainToKeyStore(chain("O=Engine Makers"));
        // setup runs the list activity through create, start and resume, so its adapter is filled.
        CertificateListActivity list = Robolectric.buildActivity(CertificateListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.certificates_list);
        // getView builds the first row directly from the adapter, without layout.
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.certificate_detail_missing), row.getText().toString());
    }

    @Test
    public void onlyCerAndCrtFilesOfAnEnabledFolderAreLoadedAlsoAfterARestart() throws Exception {
        // Of the five files only one.cer and two.CRT count. The extension check ignores case, .pem
        // and .cer.txt are skipped, and broken.crt has the right extension but is not a
        // certificate, so it is skipped without failing the load.
        File folder = Files.createTempDirectory("certs").toFile();
        SettingsTestSupport.certificate(new File(folder, "one.cer"), "one");
        SettingsTestSupport.certificate(new File(folder, "two.CRT"), "two");
        SettingsTestSupport.certificate(new File(folder, "three.pem"), "three");
        Files.copy(new File(folder, "one.cer").toPath(), new File(folder, "one.cer.txt").toPath());
        Files.write(new File(folder, "broken.crt").toPath(), "not a certificate".getBytes("US-ASCII"));
        LoginDataService settings = DataServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getLoginDataService();

        // Saving the enabled folder loads its certificates at once, and after the restart they
        // load again from the stored setting.
        settings.saveAdditionalCertLocation(true, folder.getPath());
        assertEquals(2, SettingsTestSupport.loadedCertificates().size());
        restart();
        assertEquals(2, SettingsTestSupport.loadedCertificates().size());

        // Disabling unloads them even though the path is still passed, and after a restart they
        // stay unloaded.
        DataServiceImpl.getInstance().getLoginDataService().saveAdditionalCertLocation(false, folder.getPath());
        assertEquals(0, SettingsTestSupport.loadedCertificates().size());
        restart();
        assertEquals(0, SettingsTestSupport.loadedCertificates().size());
    }

    @Test
    public void aTrustedCertificateIsKeptOnceAcrossRestartsUntilDeleted() throws Exception {
        // The engine host and user name are stored before the restart, so the key manager starts
        // with them.
        PersistentDataStore store = new PersistentDataStoreImpl(RuntimeEnvironment.getApplication());
        store.storeValue(StoredStringKeys.ENGINEURL, "engine.test");
        store.storeValue(StoredStringKeys.USERNAME, "admin");
        X509Certificate[] chain = chain("engine.test");
        KeyStoreManager keys = restart();
        keys.addCertificateChainToKeyStore(chain);
        // The SHA-1 thumbprint of the single certificate is the key both the trust check and the
        // client key store alias use.
        String thumbprint = CertificateHelper.getSHA1ThumbPrint(chain[0]);

        // After a restart the certificate is trusted for admin. Switching the stored user to
        // operator makes it untrusted without a restart, so the check reads the user name each
        // time.
        keys = restart();
        assertTrue(keys.isUserTrustedCertificate(thumbprint));
        store.storeValue(StoredStringKeys.USERNAME, "operator");
        assertFalse(keys.isUserTrustedCertificate(thumbprint));
        // Adding the same chain again for operator still leaves one certificate in the trusted
        // list.
        keys.addCertificateChainToKeyStore(chain);
        assertEquals(1, keys.getTrustedCertificates().size());

        // Deleting a chain never added, or null, returns false. Deleting the real chain returns
        // true, empties the list and removes the thumbprint alias, and a second delete returns
        // false.
        assertFalse(keys.deleteTrustedCertificate(chain("other")));
        assertFalse(keys.deleteTrustedCertificate(null));
        assertTrue(keys.deleteTrustedCertificate(chain));
        assertEquals(0, keys.getTrustedCertificates().size());
        assertFalse(keys.getClientKeyStore().containsAlias(thumbprint));
        assertFalse(keys.deleteTrustedCertificate(chain));
        // The deletion survives a restart, and the thumbprint is no longer trusted.
        keys = restart();
        assertEquals(0, keys.getTrustedCertificates().size());
        assertFalse(keys.isUserTrustedCertificate(thumbprint));
    }
}
