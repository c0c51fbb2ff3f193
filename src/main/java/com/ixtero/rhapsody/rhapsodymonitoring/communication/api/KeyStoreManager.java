/*
 * Declares certificate-handling operations around a client KeyStore: loading and reloading
 * certificates, adding and deleting X509Certificate chains, checking chains, fingerprints and host
 * names against what is stored, and holding per-session settings through setter and getter pairs.
 * It has no state or code of its own, so every rule about storage, call order and return values
 * belongs to the implementing class.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.api;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Manager class for the javax.net.ssl.keyStore.
 */
public interface KeyStoreManager
{
	public KeyStore getClientKeyStore();
	
	public void reloadDeviceCertificates();
	
	public void initialiseKeystore();
	
	public void setUserActionToTrustCertificate(boolean trustCertificate);
	
	public void addHostToCACertifiedList();
	
	public void reloadAcceptedTrustedCertificatesForUser();
	
	public void addCertificateChainToKeyStore(X509Certificate[] certificateChain);
	
	/**
	 * Unlike the other mutators, this one reports its outcome as a boolean instead of returning
	 * nothing.
	 */
	public boolean deleteTrustedCertificate(X509Certificate[] certificateChain);
	
	public void deleteCertificateForHostName(String host);
	
	public void loadCertificatesFromAdditionalFolder();
	
	public boolean isCATrusted(X509Certificate[] certificateChain);
	
	public boolean isPreviouslyCACertified(X509Certificate[] certificateChain);
	
	public boolean isUserTrustedCertificate(String fingerprint);
	
	public boolean isFingerprintValidForCurrentHost(String fingerPrint);
	
	public X509Certificate[] getPreviousCertificateForSSToNewSSError();
	
	public boolean doesUserWantsToTrustCertificate();

	public void setUntrustedCertificate(X509Certificate[] untrustedCertificate);

	public X509Certificate[] getUntrustedCertificate();
	
	/**
	 * The flag is read back through isCheckingServerTrust; together the two members form one
	 * boolean setting that the implementation keeps between calls.
	 */
	public void setIsCheckingServerTrust(boolean isCheckingServerTrust);
	
	public boolean isCheckingServerTrust();
	
	public List<X509Certificate[]> getTrustedCertificates();
	
	public void setNeedToReloadDeviceCertificates(boolean needToReload);
	
	public void setUseAdditionalCertificateLocation(boolean useAdditionalCertificateLocation);
	
	public void setAdditionalCertificateLocation(String additionalCertificateLocation);
	
	public void removeAdditionalCertificateLocation();
	
	public boolean isPreviouslySelfSigned();
	
	public boolean isCurrentHostCATrusted();
	
	public String getHostName();
	
	public X509Certificate[] getStoredCertificateForHostName(String host);
	
	public void resetUserSpecificValues();
}
