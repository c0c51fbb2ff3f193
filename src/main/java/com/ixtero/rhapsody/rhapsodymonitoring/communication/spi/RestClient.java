/*
 * Wraps a Jersey client set up for one engine base URI: JSON POJO mapping, a TLS context from
 * SSLProviderImpl backed by the KeyStoreManager, strict hostname checks, 15 second timeouts and no
 * redirects. Basic auth is added only when the manager is not in trust-check mode, and a session
 * cookie filter is always added. Callers get WebResources for paths under the base URI.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.spi.service.ServiceFinder;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Builds and controls the Interaction with the REST API on the rhapsody engine.
 */
public class RestClient {

    private final Client client;

    private final String baseUri;

    private final String username;

    private final KeyStoreManager keyStoreManager;

	/**
	 * Throws GeneralSecurityException when the SSL context cannot be built; the callers in
	 * RequestServiceImpl catch it and log it.
	 */
	public RestClient(final String baseUri, final String username, final String password, final KeyStoreManager keyStoreManager) throws GeneralSecurityException {
        this.baseUri = baseUri;
        this.username = username;
        this.keyStoreManager = keyStoreManager;
        final ClientConfig config = new DefaultClientConfig();
        config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        final SSLProviderImpl provider = new SSLProviderImpl();

        final SSLContext sslContext = provider.buildClientModeSslContext(SSLProviderImpl.SSLProtocol.TLSv1, SSLProviderImpl.CipherSuites.FIPS_APPROVED, null, null,
                SSLProviderImpl.ServerAuthenticationMode.ServerAuthentication, this.keyStoreManager.getClientKeyStore(), this.keyStoreManager);

        config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(hostnameVerifier(), sslContext));

        // Sets a static, process-wide provider before Client.create, so Jersey finds its
        // components on Android.
        ServiceFinder.setIteratorProvider(new AndroidServiceIteratorProvider<Object>());

        this.client = Client.create(config);
        // Redirects are not followed, so a redirect response is returned as it is.
        this.client.setFollowRedirects(false);
        // Set the connect and read timeouts: values are in milliseconds
        this.client.setConnectTimeout(15000);
        this.client.setReadTimeout(15000);

        // In trust-check mode the username and password are null, so no basic auth filter is
        // added.
        if (!this.keyStoreManager.isCheckingServerTrust()) {
            this.client.addFilter(new HTTPBasicAuthFilter(username, password));
        }
        // Added after the auth filter, so both apply to every request made through this client.
        this.client.addFilter(new SessionCookieFilter());
	}

	/**
	 * Takes only the first certificate in the peer chain; for both a self-signed and an issued
	 * certificate the result is the strict verifier's answer.
	 */
	private HostnameVerifier hostnameVerifier() {
		return new HostnameVerifier() {

			@Override
			public boolean verify(final String hostname, final SSLSession session) {
				AppLog.d("Verifing hostname '" + hostname + "'");

				try {
					final Certificate[] certs = session.getPeerCertificates();
					if (certs != null) {
						final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

						for (final Certificate cert : certs) {
							final X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
							// if certificate is self-signed
							if (certificate.getIssuerDN().equals(certificate.getSubjectDN())) {
								AppLog.v("Using self-signed certificate, use strict verification");
								final StrictHostnameVerifier verifier = new StrictHostnameVerifier();
								return verifier.verify(hostname, session);
							} else {
								AppLog.v("Using CA certificate, use strict verification");
								final StrictHostnameVerifier verifier = new StrictHostnameVerifier();
								return verifier.verify(hostname, session);
							}
						}
					}
				} catch (final SSLPeerUnverifiedException e) {
					AppLog.e("SSLPeerUnverifiedException while verifying hostname '" + hostname + "'", e);
				} catch (final CertificateException e) {
					AppLog.e("CertificateException while verifying hostname '" + hostname + "'", e);
				}
				// Reached when there are no peer certificates, the array is null or empty, or an
				// exception was logged; the host is then rejected.
				return false;
			}
		};
	}

    public Client getClient() {
        return client;
    }

    public String getBaseUri() {
        return baseUri;
    }

    /**
     * A new builder is made on each call, so adding a path never changes baseUri.
     */
    public UriBuilder getBaseUriBuilder() {
        return UriBuilder.fromUri(baseUri);
    }

    public WebResource baseResource() {
        return resource(getBaseUriBuilder().build());
    }

    public WebResource resource(final String path) {
        final UriBuilder uriBuilder = getBaseUriBuilder();
        if (!StringUtils.isEmpty(path)) {
            uriBuilder.path(path);
        }
        return resource(uriBuilder.build());
    }

    public WebResource resource(final URI u) {
        return client.resource(u);
    }

    public String getUsername() {
        return username;
    }

}
