/*
 * Stand-in for the device's CA certificate store: the KeyStore type "AndroidCAStore" that Android
 * provides and this host (Robolectric on the JVM) lacks. Like a device's store it holds well-known
 * CA certificates (here the JDK's own trusted CAs), plus the CA certificate files (PEM or DER) that
 * a test adds, such as the engine stand-in's ca.crt. It is read-only and read when loaded. The
 * tests and the launcher register it; the app itself never does.
 */
package devicecastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidCAStoreProvider extends Provider {

    private static final List<File> addedCertificates = Collections.synchronizedList(new ArrayList<File>());

    private AndroidCAStoreProvider() {
        super("DeviceCAStoreStandIn", "1.0", "Stand-in for the device's CA certificate store");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    /**
     * Registers the store type and empties the list of added CA certificates. The test host loads
     * this class once for each of its sandboxes while the JDK's provider list is one for all, so
     * the provider is registered again each time: the store then reads this class's list.
     */
    public static synchronized void install() {
        Security.removeProvider("DeviceCAStoreStandIn");
        Security.addProvider(new AndroidCAStoreProvider());
        addedCertificates.clear();
    }

    /**
     * Adds a CA certificate file to what the store holds from its next load on.
     */
    public static void addCertificate(File certificate) {
        addedCertificates.add(certificate);
    }

    public static final class Store extends KeyStoreSpi {

        private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certificates.clear();
            try {
                KeyStore jdkCAs = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"));
                try {
                    jdkCAs.load(in, null);
                } finally {
                    in.close();
                }
                for (String alias : Collections.list(jdkCAs.aliases())) {
                    // The aliases here are "system:" plus the JDK store's own alias, and below
                    // "user:" plus the file path. Android's AndroidCAStore instead names entries
                    // "system:" or "user:" followed by the certificate's subject hash and an
                    // index, so code that parses aliases sees other forms here.
                    certificates.put("system:" + alias, jdkCAs.getCertificate(alias));
                }
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                synchronized (addedCertificates) {
                    for (File file : addedCertificates) {
                        InputStream certificate = new FileInputStream(file);
                        try {
                            certificates.put("user:" + file.getPath(), factory.generateCertificate(certificate));
                        } finally {
                            certificate.close();
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read the CA certificates", e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certificates.get(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<String>(certificates.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certificates.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                if (entry.getValue().equals(certificate)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This always returns null in this stub, whereas Android's AndroidCAStore gives the
            // last-modified date of the certificate's file.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("The device's CA store is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("The device's CA store is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("The device's CA store is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("The device's CA store is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device's CA store is read-only");
        }
    }
}
