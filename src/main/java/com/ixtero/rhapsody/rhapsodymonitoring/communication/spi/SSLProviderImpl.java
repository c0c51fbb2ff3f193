/*
 * Builds client-side TLS socket factories whose sockets are limited to a chosen cipher-suite set,
 * protocol list and client-auth mode. buildSocketFactory and buildClientModeSslContext first turn
 * the enum choices into SSLParameters via generateSslParameters and getCiphers. They then load
 * trust managers from a KeyStore through loadClientModeKeysAndCerts and loadCertificates.
 * buildSslContext initializes a real TLSv1 SSLContext with those managers and wraps it in
 * SslContextSpiImpl, so every socket from the resulting factory passes through
 * SslProviderSocketFactory.configureSocket. The availableCiphers table is fixed in the constructor
 * and only read afterwards.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLProviderImpl {

    /**
     * Maps each cipher-suite level to its suites; it is filled only in the constructor, with
     * VERY_STRONG and FIPS_APPROVED, and is unmodifiable afterwards, so a lookup for any other
     * level returns null.
     */
    private final Map<CipherSuites, Ciphers> availableCiphers;

    /**
     * Maps onto the parameter flags: ClientAuthentication sets need-client-auth,
     * OptionalClientAuthentication sets want-client-auth, and Anonymous sets neither.
     */
    enum ClientAuthenticationMode {
	ClientAuthentication, OptionalClientAuthentication, Anonymous;
    }

    /**
     * Anonymous is the only mode in which getCiphers adds a level's non-authenticating suites, and
     * the only one in which serverCerts may be null.
     */
    enum ServerAuthenticationMode {
        ServerAuthentication, Anonymous;
    }

    enum CipherSuites {
            VERY_STRONG, FIPS_APPROVED, STRONG, WEAK;
    }
    
    enum SSLProtocol {
	SSL, SSLv3, TLSv1
    }

    static final String KEY_MANAGER_FACTORY_ALGORITHM_KEY = "ssl.KeyManagerFactory.algorithm";
    static final String TRUST_MANAGER_FACTORY_ALGORITHM_KEY = "ssl.TrustManagerFactory.algorithm";

    /**
     * Passed to toArray so the result is typed String[]; being zero-length it is never written
     * into, and toArray allocates a correctly sized array on each call.
     */
    static final String[] EMPTY_STRING_ARRAY = {};

    /**
     * Only 256-bit AES suites, under both TLS_ and SSL_ names; ImmutableSet keeps this insertion
     * order, which becomes the order handed to SSLParameters.
     */
    static final ImmutableSet<String> DEFAULT_VERY_STRONG_CIPHER_SUITES = ImmutableSet.of("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", // 256 bit
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", // 256 bit
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", // 256 bit
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", // 256 bit
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA", // 256 bit
            // SSL
            "SSL_DHE_DSS_WITH_AES_256_CBC_SHA", // 256 bit
            "SSL_DHE_RSA_WITH_AES_256_CBC_SHA", // 256 bit
            "SSL_ECDH_ECDSA_WITH_AES_256_CBC_SHA", // 256 bit
            "SSL_ECDH_RSA_WITH_AES_256_CBC_SHA", // 256 bit
            "SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "SSL_RSA_WITH_AES_256_CBC_SHA");

    static final ImmutableSet<String> DEFAULT_FIPS_CIPHER_SUITES;

    static {
        // The FIPS set is the very-strong set plus the 128-bit AES and 112-bit 3DES suites, so it
        // is a strict superset of DEFAULT_VERY_STRONG_CIPHER_SUITES. The builder drops repeated
        // names and keeps first-seen order, so a suite listed twice appears once.
        ImmutableSet.Builder<String> fips = ImmutableSet.builder();

        fips.addAll(DEFAULT_VERY_STRONG_CIPHER_SUITES);
        fips.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", // 128 bit
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", // 128 bit
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                // ssl
                "SSL_DHE_DSS_WITH_AES_128_CBC_SHA", // 128 bit
                "SSL_DHE_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA", // 128 bit
                "SSL_ECDH_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "SSL_RSA_WITH_AES_128_CBC_SHA", // 128 bit
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "SSL_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "SSL_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "SSL_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", // 112 bit
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" // 112 bit
        );

        DEFAULT_FIPS_CIPHER_SUITES = fips.build();
    }

    /**
     * Engine behind the SSLContext returned by buildSslContext: session contexts come straight
     * from the already initialized delegate, and its socket factory is wrapped so the fixed
     * SSLParameters are applied to every socket. Engines and server sockets throw
     * UnsupportedOperationException, so only client sockets can be obtained from such a context.
     */
    private static final class SslContextSpiImpl extends SSLContextSpi {
	private final SSLContext delegate;
	private final SSLParameters sslParameters;

	SslContextSpiImpl(SSLContext delegate, SSLParameters sslParameters) {
	    assert delegate != null;
	    assert sslParameters != null;

	    this.delegate = delegate;
	    this.sslParameters = sslParameters;
	}

	@Override
	protected SSLEngine engineCreateSSLEngine() {
	    throw new UnsupportedOperationException();
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
	    throw new UnsupportedOperationException();
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
	    return delegate.getClientSessionContext();
	}

	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
	    return delegate.getServerSessionContext();
	}

	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
	    throw new UnsupportedOperationException();
	}

	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
	    // A new wrapper is made on every call, but all of them share the same sslParameters
	    // instance.
	    return new SslProviderSocketFactory(delegate.getSocketFactory(), sslParameters);
	}

	/**
	 * The delegate was already initialized in buildSslContext, so a second init through this
	 * context is refused.
	 */
	@Override
	protected void engineInit(KeyManager[] keys, TrustManager[] trusts, SecureRandom random) {
	    throw new UnsupportedOperationException();
	}
    }

    /**
     * Creates sockets through the delegate and then narrows each one with configureSocket; every
     * createSocket overload takes the same path, so the restrictions hold whichever one a caller
     * uses.
     */
    private static final class SslProviderSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;
	private final SSLParameters sslParameters;

	SslProviderSocketFactory(SSLSocketFactory delegate, SSLParameters sslParameters) {
	    assert delegate != null;
	    assert sslParameters != null;

	    this.delegate = delegate;
	    this.sslParameters = sslParameters;
	}

	/**
	 * Reports the configured suites as given, not the subset this runtime actually supports; that
	 * intersection happens only per socket in configureSocket.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
	    return sslParameters.getCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
	    return sslParameters.getCipherSuites();
	}

	private SSLSocket configureSocket(Socket socket) {
	    assert socket != null;
	    // The delegate is an SSLSocketFactory, whose sockets are SSLSockets; any other Socket
	    // reaching here would throw ClassCastException.
	    SSLSocket sslSocket = (SSLSocket) socket;

	    // Enables only suites that are both configured and supported by this socket; for example,
	    // configured {A, B, C} with supported {B, C, D} enables {B, C}. An empty intersection
	    // leaves an empty enabled list rather than the socket's defaults.
	    Set<String> ciphers = Sets.intersection(ImmutableSet.copyOf(Arrays.asList(sslParameters.getCipherSuites())),
		    new HashSet<String>(Arrays.asList(sslSocket.getSupportedCipherSuites())));
	    sslSocket.setEnabledCipherSuites(ciphers.toArray(EMPTY_STRING_ARRAY));

	    // Same narrowing for protocols, starting from what the socket supports; with parameters
	    // built by generateSslParameters this leaves at most TLSv1.
	    Set<String> protocols = new HashSet<String>(Arrays.asList(sslSocket.getSupportedProtocols()));
	    protocols.retainAll(Arrays.asList(sslParameters.getProtocols()));
	    sslSocket.setEnabledProtocols(protocols.toArray(EMPTY_STRING_ARRAY));

	    // Need takes precedence over want; when neither is set, the socket keeps whatever
	    // client-auth setting it already had.
	    if (sslParameters.getNeedClientAuth()) {
		sslSocket.setNeedClientAuth(true);
	    } else if (sslParameters.getWantClientAuth()) {
		sslSocket.setWantClientAuth(true);
	    }

	    return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
	    return configureSocket(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
	    return configureSocket(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
	    return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
	    return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
		UnknownHostException {
	    return configureSocket(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException {
	    return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
	}
    }
    
    /**
     * Splits a level's suites into those that authenticate the server and those that do not;
     * getCiphers always includes the first set and adds the second only for anonymous server
     * authentication.
     */
    private final static class Ciphers {
	
	final ImmutableSet<String> authenticatingCipherSuites;
	final ImmutableSet<String> nonauthenticatingCipherSuites;
	
	Ciphers(ImmutableSet<String> authenticatingCipherSuites, ImmutableSet<String> nonauthenticatingCipherSuites) {
		assert authenticatingCipherSuites != null;
		assert nonauthenticatingCipherSuites != null;
		
		this.authenticatingCipherSuites = authenticatingCipherSuites;
		this.nonauthenticatingCipherSuites = nonauthenticatingCipherSuites;
	}
    }
    
    /**
     * Both registered levels get an empty non-authenticating set, so choosing Anonymous server
     * authentication adds no extra suites to either.
     */
    public SSLProviderImpl() {
    	
    	Map<CipherSuites, Ciphers> ciphers = new HashMap<CipherSuites, Ciphers>();
    	
    	ciphers.put(CipherSuites.VERY_STRONG, new Ciphers(DEFAULT_VERY_STRONG_CIPHER_SUITES, ImmutableSet.<String>of()));
    	ciphers.put(CipherSuites.FIPS_APPROVED, new Ciphers(DEFAULT_FIPS_CIPHER_SUITES, ImmutableSet.<String>of()));
    	
    	availableCiphers = Collections.unmodifiableMap(ciphers);
    }

    /**
     * Lets loadClientModeKeysAndCerts return key managers and trust managers together; as a
     * non-static inner class, each instance also holds a reference to the enclosing
     * SSLProviderImpl.
     */
    private class Pair<K, V> {
    	private final K first;
    	private final V second;

    	public Pair(K first, V second) {
    		this.first = first;
    		this.second = second;
    	}

    	public K getFirst() {
    		return first;
    	}

    	public V getSecond() {
    		return second;
    	}
    }

    /**
     * Builds parameters only when the level is neither VERY_STRONG nor FIPS_APPROVED, or when the
     * server is authenticated and the protocol is TLSv1; in every other case it returns null. For
     * example, FIPS_APPROVED with ServerAuthentication and TLSv1 yields the FIPS suites with
     * protocols [TLSv1], while FIPS_APPROVED with Anonymous yields null.
     */
    SSLParameters generateSslParameters(SSLProtocol protocol, CipherSuites cipherSuites,
            ServerAuthenticationMode serverAuthMode, ClientAuthenticationMode clientAuthMode, boolean clientMode) {

        SSLParameters params = null;

        assert protocol != null;
        assert cipherSuites != null;
        assert availableCiphers.containsKey(cipherSuites);
        assert serverAuthMode != null;
        assert clientAuthMode != null;

        if ((!cipherSuites.equals(CipherSuites.VERY_STRONG) && !cipherSuites.equals(CipherSuites.FIPS_APPROVED))
                || (!serverAuthMode.equals(ServerAuthenticationMode.Anonymous) && protocol.equals(SSLProtocol.TLSv1))) {
            Set<String> activeCiphers = getCiphers(cipherSuites, serverAuthMode);

            params = new SSLParameters(activeCiphers.toArray(EMPTY_STRING_ARRAY), getSslProtocols(protocol)
                    .toArray(EMPTY_STRING_ARRAY));

            // Need and want are set exclusively, matching the precedence configureSocket applies
            // later on each socket.
            if (clientAuthMode.equals(ClientAuthenticationMode.ClientAuthentication)) {
                params.setNeedClientAuth(true);
            } else if (clientAuthMode.equals(ClientAuthenticationMode.OptionalClientAuthentication)) {
                params.setWantClientAuth(true);
            }
        }

        return params;
    }

    public SSLParameters generateClientModeSslParameters(SSLProtocol protocol, CipherSuites cipherSuites,
            ServerAuthenticationMode serverAuthMode, ClientAuthenticationMode clientAuthMode) {
        return generateSslParameters(protocol, cipherSuites, serverAuthMode, clientAuthMode, true);
    }

    /**
     * Returns a fresh immutable set: FIPS_APPROVED with ServerAuthentication gives exactly
     * DEFAULT_FIPS_CIPHER_SUITES, and with Anonymous it gives the same set plus the level's
     * non-authenticating suites, which are empty for both registered levels.
     */
    private ImmutableSet<String> getCiphers(CipherSuites cipherSuites, ServerAuthenticationMode serverAuthMode) {

        assert cipherSuites != null;
        assert availableCiphers.containsKey(cipherSuites);
        assert serverAuthMode != null;

        Ciphers ciphers = availableCiphers.get(cipherSuites);
        ImmutableSet.Builder<String> activeCiphers = ImmutableSet.builder();

        activeCiphers.addAll(ciphers.authenticatingCipherSuites);

        if (serverAuthMode.equals(ServerAuthenticationMode.Anonymous)) {
            activeCiphers.addAll(ciphers.nonauthenticatingCipherSuites);
        }

        return activeCiphers.build();
    }

    private List<String> getSslProtocols(SSLProtocol protocol) {
        assert protocol != null;
        return Collections.singletonList("TLSv1");
    }

    /**
     * The asserts encode which inputs may be null: client keys and password only under anonymous
     * client auth, and server certificates only under anonymous server auth. The returned
     * key-manager array is always empty, and trust managers come from serverCerts when the server
     * must be authenticated.
     */
    private Pair<KeyManager[], TrustManager[]> loadClientModeKeysAndCerts(
            ClientAuthenticationMode clientAuthMode, KeyStore clientKeys,
            String keyStorePassword, ServerAuthenticationMode serverAuthMode, KeyStore serverCerts,
            KeyStoreManager keyStoreManager) throws GeneralSecurityException {

        assert clientAuthMode != null;
        assert (clientKeys != null) || clientAuthMode == ClientAuthenticationMode.Anonymous;
        assert (keyStorePassword != null) || clientAuthMode == ClientAuthenticationMode.Anonymous;
        assert serverAuthMode != null;
        assert (serverCerts != null) || serverAuthMode == ServerAuthenticationMode.Anonymous;

        KeyManager[] keys = new KeyManager[0];
        TrustManager[] trusts = null;

        if (serverAuthMode.equals(ServerAuthenticationMode.ServerAuthentication)) {
            // An empty accepted-issuers set makes loadCertificates skip its issuer wrapping and
            // apply only the AppTrustManager wrapper.
            trusts = loadCertificates(serverCerts, Collections.<X509Certificate> emptySet(), keyStoreManager);
        } else {
            trusts = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                }
            } };
        }

        return new Pair<KeyManager[], TrustManager[]>(keys, trusts);
    }

    /**
     * Wraps each X509TrustManager from the factory: first in AcceptedIssuersX509TrustManager when
     * acceptedIssuers is non-empty, then always in AppTrustManager, so AppTrustManager is the
     * outermost layer. Entries that are not X509TrustManager are returned unwrapped.
     */
    private TrustManager[] loadCertificates(KeyStore keyStore, Set<X509Certificate> acceptedIssuers,
            KeyStoreManager keyStoreManager) throws GeneralSecurityException {
    	
    	// Set the used algorithm to the default or overriden value in java.security
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(Security.getProperty(TRUST_MANAGER_FACTORY_ALGORITHM_KEY));

        tmf.init(keyStore);

        TrustManager[] trusts = tmf.getTrustManagers();

        // Null and empty are treated alike: no issuer wrapper is added.
        if ((acceptedIssuers != null) && (acceptedIssuers.size() != 0)) {
            for (int i = 0; i < trusts.length; i++) {
                if (trusts[i] instanceof X509TrustManager)
                    trusts[i] = new AcceptedIssuersX509TrustManager((X509TrustManager) trusts[i], acceptedIssuers);
            }
        }
        
        for (int i = 0; i < trusts.length; i++) {
            if (trusts[i] instanceof X509TrustManager)
                trusts[i] = new AppTrustManager((X509TrustManager) trusts[i], keyStoreManager);
        }

        return trusts;
    }

    /**
     * The returned factory comes from the wrapped context, so it is an SslProviderSocketFactory
     * that narrows each socket to the generated parameters; keyStoreManager is passed on as null.
     */
    public SSLSocketFactory buildSocketFactory(SSLProtocol protocol, 				
			CipherSuites cipherSuites, 
			ClientAuthenticationMode clientAuthMode, 
			KeyStore clientKeys,  String keyStorePassword, 
			ServerAuthenticationMode serverAuthMode, KeyStore serverCerts) throws GeneralSecurityException {
        return buildClientModeSslContext(protocol, cipherSuites, clientKeys, keyStorePassword, serverAuthMode, serverCerts, null).getSocketFactory();
    }

    /**
     * Fixes client authentication to Anonymous for both parameter generation and key loading, so
     * clientKeys and keyStorePassword may be null. Parameters come from the enum choices, trust
     * managers come from serverCerts, and buildSslContext joins the two.
     */
    public SSLContext buildClientModeSslContext(SSLProtocol protocol,
            CipherSuites cipherSuites,
            KeyStore clientKeys, String keyStorePassword, ServerAuthenticationMode serverMode,
            KeyStore serverCerts, KeyStoreManager keyStoreManager) throws GeneralSecurityException {
        SSLParameters sslParameters = generateClientModeSslParameters(protocol, cipherSuites,
                serverMode, ClientAuthenticationMode.Anonymous);
        Pair<KeyManager[], TrustManager[]> keysAndCerts = loadClientModeKeysAndCerts(ClientAuthenticationMode.Anonymous, clientKeys,
                keyStorePassword, serverMode, serverCerts, keyStoreManager);
        return buildSslContext(sslParameters, keysAndCerts.getFirst(), keysAndCerts.getSecond(), true);
    }

    private SSLContext buildSslContext(SSLParameters sslParameters, KeyManager[] keys,
            TrustManager[] trusts, boolean clientMode) throws GeneralSecurityException {

        assert sslParameters != null;
        assert keys != null;
        assert trusts != null;

        // The underlying context is always requested for TLSv1 and initialized exactly once here
        // with a new SecureRandom; the wrapper refuses any later init.
        SSLContext sslContext = SSLContext.getInstance("TLSv1");
        sslContext.init(keys, trusts, new SecureRandom());

        // SSLContext's constructor taking an SSLContextSpi is protected, hence the empty anonymous
        // subclass; it reports the delegate's provider and protocol while routing getSocketFactory
        // through SslContextSpiImpl.
        return new SSLContext(new SslContextSpiImpl(sslContext, sslParameters),
                sslContext.getProvider(), sslContext.getProtocol()) {
        };
    }    
}
