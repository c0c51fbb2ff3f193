/*
 * Helpers for the settings, certificate and logging tests. They open the Settings screen from the
 * login screen and return its PreferenceFragment, and they read the certificates
 * KeyStoreManagerImpl loaded from the device by reflection. certificate produces a PEM file by
 * running the current JDK's keytool twice: once to generate a key pair into a throwaway PKCS12
 * store, and once to export its certificate. If either run exits with a non-zero status, the
 * helper throws with keytool's output.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.preference.PreferenceFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.KeyStoreManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the settings, certificate and logging tests.
 */
final class SettingsTestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SettingsTestSupport() {
    }

    /** Taps Settings on the login screen and returns the settings screen's preferences. */
    static PreferenceFragment openSettings(ActivityController<LoginActivity> login) {
        login.get().findViewById(R.id.set_up_server).performClick();
        // The started settings activity is found through AppTestSupport and then read for its
        // preferences.
        return preferences(AppTestSupport.startedActivity(login.get(), ApplicationSettingsActivity.class).get());
    }

    static PreferenceFragment preferences(android.app.Activity activity) {
        // The preferences are the fragment that fills the screen's content view.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The certificates KeyStoreManagerImpl loaded from the device's folders. */
    @SuppressWarnings("unchecked")
    static List<X509Certificate> loadedCertificates() throws Exception {
        // deviceCertificates is private, so it is read through reflection on the
        // KeyStoreManagerImpl singleton.
        Field field = KeyStoreManagerImpl.class.getDeclaredField("deviceCertificates");
        field.setAccessible(true);
        return (List<X509Certificate>) field.get(KeyStoreManagerImpl.getInstance());
    }

    /** Writes a new self-signed certificate (PEM) for the given common name (or whole name) into the file. */
    static File certificate(File file, String commonName) throws Exception {
        // A fresh temporary folder holds the key store, so runs never share or overwrite one.
        File store = new File(Files.createTempDirectory("store").toFile(), "key.p12");
        // Runs the keytool of the JDK that runs the tests.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // A name containing "=" is taken as a whole name; otherwise CN= is added in front, so
        // "Engine" becomes "CN=Engine". The certificate is valid for 30 days.
        keytool(keytool, "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", commonName.contains("=") ? commonName : "CN=" + commonName,
                "-validity", "30", "-storetype", "PKCS12", "-storepass", "secret", "-keystore", store.getPath());
        // -rfc writes the certificate as PEM text into the given file.
        keytool(keytool, "-exportcert", "-rfc", "-alias", "k", "-storepass", "secret", "-keystore", store.getPath(), "-file", file.getPath());
        return file;
    }

    private static void keytool(String... command) throws Exception {
        // stderr is merged into stdout, so the one read collects all of keytool's messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so keytool can never block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
    }
}
