package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Reorders each presented chain so that every certificate is followed by its issuer, then leaves
 * the trust decision to the delegate.
 */
public final class AcceptedIssuersX509TrustManager implements X509TrustManager {

	private final X509TrustManager delegate;
	private final Set<X509Certificate> acceptedIssuers;

	public AcceptedIssuersX509TrustManager(X509TrustManager delegate, Set<X509Certificate> acceptedIssuers) {
		assert delegate != null;
		assert acceptedIssuers != null;
		this.delegate = delegate;
		this.acceptedIssuers = acceptedIssuers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(reorderCertificateChain(chain), authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkServerTrusted(reorderCertificateChain(chain), authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Union of the configured issuers and the delegate's; the set drops certificates present
		// in both.
		final Set<X509Certificate> certs = new HashSet<>(acceptedIssuers);
		certs.addAll(Arrays.asList(delegate.getAcceptedIssuers()));
		return certs.toArray(new X509Certificate[0]);
	}

	/**
	 * Re-orders the certificate chain in place, so that each certificate is
	 * directly followed by the certificate that issued it.
	 * 
	 * @param certs
	 *            the certificate chain to re-order
	 * @return the certificate chain.
	 */
	private static X509Certificate[] reorderCertificateChain(X509Certificate[] certs) {
		// Null and chains of fewer than three certificates are returned as given. Otherwise the
		// array is changed in place, so the caller's array is reordered too.
		if (certs == null || certs.length < 3) {
			// Nothing to do here
		} else {
			for (int i = 0; i < certs.length - 1; i++) {
				for (int j = i + 1; j < certs.length; j++) {
					// Example: [A, B, A'] with A' the issuer of A. At i=0 the match is j=2, so
					// positions 1 and 2 swap, giving [A, A', B].
					if (certs[i].getIssuerDN().equals(certs[j].getSubjectDN())) {
						//@formatter:off
						/*
						 * Suppose:
						 *      certs[0] = A,   meaning A is the client-certificate
						 *      certs[1] = A',  meaning A' is the certificate that issued A
						 *      
						 * Then certs[0].getIssuerDN().equals(certs[1].getSubjectDN()) is true.
						 */
						//@formatter:on

						// move the issuer of certs[i] directly after it
						if (j != i + 1) {
							X509Certificate tmp = certs[i + 1];
							certs[i + 1] = certs[j];
							certs[j] = tmp;
						}
						// Only the first issuer found is moved. The next pass then looks for the
						// issuer of the certificate just placed.
						break;
					}
				}
			}
		}
		return certs;
	}

}
