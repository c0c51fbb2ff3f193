/*
 * Decides whether to trust a server chain by joining the delegate's check with host state kept by
 * KeyStoreManager. checkServerTrusted reorders the chain, checks the leaf's dates and, for
 * CA-style chains, the host name, then calls the delegate. An accepted chain counts as CA
 * certified when KeyStoreManager calls it CA trusted; otherwise it takes the self-signed path. A
 * rejected chain takes the self-signed path unless the host was CA certified before, in which case
 * it fails. Each refusal is a CertificateException, often wrapping a specific cause.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromCAToSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToCAException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLChangedFromSSToNewSSException;
import com.ixtero.rhapsody.rhapsodymonitoring.exceptions.SSLInvalidHostNameException;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public final class AppTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;
	private final KeyStoreManager keyStoreManager;

	public AppTrustManager(X509TrustManager delegate, KeyStoreManager keyStoreManager) {
		assert delegate != null;
		this.delegate = delegate;
		this.keyStoreManager = keyStoreManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client chains are only reordered and handed to the delegate, with none of the host or
		// self-signed checks used for servers.
		delegate.checkClientTrusted(reorderCertificateChain(chain), authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		boolean hasException = false;
		final X509Certificate[] reorderedCertificateChain = reorderCertificateChain(chain);
		// Dates and host name are checked before the delegate, so an expired or misnamed
		// certificate fails even if the delegate would accept it.
		checkCertificateValidity(reorderedCertificateChain);
		try {
			delegate.checkServerTrusted(reorderedCertificateChain, authType);
		} catch (CertificateException e) {
			AppLog.v("Certificate exception raised while checking server trust");
			hasException = true;
			// A rejected chain on a host earlier recorded as CA certified fails here and is not
			// offered as self-signed.
			if (keyStoreManager.isPreviouslyCACertified(reorderedCertificateChain)) {
				AppLog.v("Server is changed from CA to self-signed.");
				throw new CertificateException(new SSLChangedFromCAToSSException());
			}
			validateSelfSigned(reorderedCertificateChain);
		} finally {
			// hasException is set in the catch, so a chain already handled there is not checked a
			// second time.
			if (!hasException) {
				AppLog.v("No Exceptions while checking server trust.");
				if (keyStoreManager.isCATrusted(reorderedCertificateChain)) {
					AppLog.v("Server is CA trusted.");
					// The host is recorded as CA certified before its self-signed history is
					// checked, so a host that switched from self-signed to CA is both recorded and
					// refused.
					keyStoreManager.addHostToCACertifiedList();
					if (keyStoreManager.isPreviouslySelfSigned()) {
						AppLog.v("Server changed from self-signed to CA.");
						throw new CertificateException(new SSLChangedFromSSToCAException());
					}
				} else {
					validateSelfSigned(reorderedCertificateChain);
				}
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	/**
	 * Checks a self-signed chain against the certificates the user has
	 * trusted. If the user has not trusted it yet, the chain is only added to
	 * the key store when the user wants to trust it.
	 * 
	 * @param certChain
	 *            the server certificate chain, server certificate first
	 */
	private void validateSelfSigned(X509Certificate[] certChain) throws CertificateExpiredException, CertificateException {

		AppLog.v("Server is self-signed and server trust is stored in device trust manager.");
		// Trust is keyed by the SHA-1 thumbprint of the first certificate, which reordering never
		// moves.
		final String fingerprint = CertificateHelper.getSHA1ThumbPrint(certChain[0]);
		if (keyStoreManager.isUserTrustedCertificate(fingerprint)) {
			AppLog.v("User has already trusted certificate for current host.");
			// A fingerprint the user trusted but not for this host means the server now presents a
			// different self-signed certificate.
			if (!keyStoreManager.isFingerprintValidForCurrentHost(fingerprint)) {
				AppLog.v("User trusted certificate doesn't match with the server certificate.");
				keyStoreManager.setUntrustedCertificate(certChain);
				throw new CertificateException(new SSLChangedFromSSToNewSSException());
			}
		} else {
			AppLog.v("User hasn't trusted certificate yet.");
			// Before each refusal the chain goes to setUntrustedCertificate; when the user
			// accepts, the chain is stored and the method returns normally.
			if (!keyStoreManager.doesUserWantsToTrustCertificate()) {
				AppLog.v("Raising CertificateException.");
				keyStoreManager.setUntrustedCertificate(certChain);
				throw new CertificateException();
			} else {
				AppLog.v("Adding certificate to trust manager - User has trusted server.");
				keyStoreManager.addCertificateChainToKeyStore(certChain);
			}
		}
	}

	private void checkCertificateValidity(X509Certificate[] certChain) throws CertificateException, CertificateExpiredException {

		AppLog.v("Checking validity of certificate.");
		try {
			final X509Certificate certificate = certChain[0];
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			AppLog.v("Certificate is expired. Raising CertificateExpiredException.");
			keyStoreManager.setUntrustedCertificate(certChain);
			throw new CertificateExpiredException();
		} catch (CertificateNotYetValidException e) {
			// Not-yet-valid is also reported as CertificateExpiredException, so the two cases
			// share one exception type.
			AppLog.v("Certificate is not yet valid. Raising CertificateExpiredException.");
			keyStoreManager.setUntrustedCertificate(certChain);
			throw new CertificateExpiredException();
		}

		try {
			// Host name verification (CA certificates only, not for a single self-signed certificate)
			if (certChain.length > 1 || !isSelfSigned(certChain[0])) {

				AppLog.v("Using CA certificate, Checking for valid host name");
				final StrictHostnameVerifier verifier = new StrictHostnameVerifier();
				verifier.verify(keyStoreManager.getHostName(), certChain[0]);
			}
		} catch (SSLException e) {
			AppLog.v("SSLException while verifying hostname '" + keyStoreManager.getHostName() + "'", e);
			throw new CertificateException(new SSLInvalidHostNameException());
		}
	}

	private static boolean isSelfSigned(X509Certificate certificate) {
		// Both tests must pass: subject equals issuer and the signature verifies with the
		// certificate's own public key; a failed verification returns false.
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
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
		// Chains shorter than three are returned as given; with two certificates the only
		// candidate is already next, so no swap could happen.
		if (certs == null || certs.length < 3) {
			// Nothing to do here
		} else {
			for (int i = 0; i < certs.length - 1; i++) {
				for (int j = i + 1; j < certs.length; j++) {
					// Example: for [A, C, B] where B issued A and C issued B, i=0 matches at j=2,
					// so positions 1 and 2 swap to [A, B, C], and at i=1 C is already next.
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
						break;
					}
				}
			}
		}
		return certs;
	}
}
