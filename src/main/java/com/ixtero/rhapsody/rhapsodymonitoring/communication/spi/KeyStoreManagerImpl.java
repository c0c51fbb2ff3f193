/*
 * Maintains the app's BKS keystore and the certificate lists that trust decisions rely on. It
 * reads device certificate files from a public external folder and an optional extra location. It
 * stores chains the user accepted, serialized into the app's private "certificates" directory and
 * added as key entries named by the leaf's SHA-1 thumbprint, and it loads the platform's CA
 * certificates. Acceptance records, self-signed hosts and CA-certified hosts are saved as Gson
 * JSON in the persistent data store, keyed by the stored engine URL. One shared instance is built
 * by the four-argument getInstance, and initialiseKeystore must run before anything that touches
 * clientKeyStore.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateX500PrincipalHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used for keystore management. It loads each certificate from given (and already written) paths as trusted certificate to Keystore and
 * uses it for further https connections.
 */
public class KeyStoreManagerImpl implements KeyStoreManager {
  // Location of our certificate folder
  private static final String CERT_FOLDER_PATH = "/Android/data/com.ixtero.rhapsody/files/";
  // Certificate file expected format
  private static final String CERT_FILE_REGEX = "([^\\s]+(\\.(?i)(cer|crt))$)";
  // Certificate data type
  private static final String CERT_TYPE = "X.509";

  /**
   * Its bytes are stored as the key data of every accepted chain's entry, so all such entries
   * carry the same bytes and differ only by alias and chain.
   */
  private final String CERT_KEY = "TrustedCertKey";
  /**
   * Passed to Context.getDir with MODE_PRIVATE, so accepted chains live in the app's private
   * storage, one file per chain named thumbprint plus ".cer".
   */
  private final static String CERTIFICATES_INTERNAL_STORAGE_FOLDER = "certificates";

  /**
   * Set by the first call to the four-argument getInstance and never replaced afterwards.
   */
  private static KeyStoreManagerImpl instance;

  // Application keystore
  private KeyStore clientKeyStore;

  // List of certificate chains marked as trusted by user     
  private final List<X509Certificate[]> trustedCertificates;
  // list of certificates accepted by user
  private Map<String, CertificateData> userAcceptedTrustedCertificates;

  /**
   * Boxed flag; the additional folder is read only while this is true and additionalCertLocation
   * is non-null.
   */
  private Boolean useAdditionalCertLocation = false;
  private String additionalCertLocation;
  /**
   * Set by setUserActionToTrustCertificate and cleared after a chain is added or by
   * resetUserSpecificValues.
   */
  private boolean doesUserWantsToTrustCertificate = false;
  private boolean isCheckingServerTrust = false;
  /**
   * Consumed by reloadDeviceCertificates, which reloads only while this is true and then clears
   * it.
   */
  private boolean needToReloadDeviceCertificates = false;

  // List of trusted CA certificates from Android certificate storage
  private final List<X509Certificate> caCertificates;

  // List of certificates loaded from the device default and additional cert locations
  private final List<X509Certificate> deviceCertificates;
  // Storage for certificate to be marked as trusted
  private X509Certificate[] untrustedCertificate = null;
  /**
   * Used to resolve the private certificates directory through getDir.
   */
  private final Context context;
  private final RequestService requestService;
  private final PersistentDataStore dataStore;

  /**
   * Returns the KeyStoreManagerImpl instance.
   *
   * @return KeyStoreManagerImpl, instance
   */
  public static KeyStoreManagerImpl getInstance(PersistentDataStore dataStore, Context context, RequestService requestService, boolean useAdditionalLoc) {
    // Only the first call's arguments take effect; later calls return the existing instance
    // whatever they pass.
    if (instance == null) {
      instance = new KeyStoreManagerImpl(dataStore, context, requestService, useAdditionalLoc);
    }
    return instance;
  }

  /**
   * Returns null until the four-argument overload has created the instance.
   */
  public static KeyStoreManagerImpl getInstance() {
    return instance;
  }

  /**
   * The private constructor.
   */
  private KeyStoreManagerImpl(PersistentDataStore dataStore, Context context, RequestService requestService, boolean useAdditionalLoc) {

    // Save given context
    this.context = context;
    this.requestService = requestService;
    this.dataStore = dataStore;
    // Even when this is true, nothing extra is read until setAdditionalCertificateLocation
    // supplies a path, because the location starts as null.
    useAdditionalCertLocation = useAdditionalLoc;
    additionalCertLocation = null;

    //Initialise our internal store
    trustedCertificates = new ArrayList<>();

    //Get previously trusted certificates
    userAcceptedTrustedCertificates = getAcceptedCertificates();
    
    // Create a public list for trusted CA certificates
    caCertificates = new ArrayList<>();    
    
    // Create a public list for device certificates
    deviceCertificates = new ArrayList<>();

    //Create storage for untrusted certificates
    untrustedCertificate = null;

    AppLog.v("Initialised the application keystore manager");
  }

  /**
   * Creates Keystore and loads client certificates to it.
   */
  @Override
  public void initialiseKeystore() {
    // The keystore is built only once; later calls do nothing, and the reload methods refresh only
    // deviceCertificates, not the keystore entries.
    if (clientKeyStore == null) {
      Thread httpsThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {

            AppLog.i("Start loading certificates");

            // load(null, null) creates an empty store; it must come before any setKeyEntry or
            // setCertificateEntry call, which throw KeyStoreException on an unloaded store.
            clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(null, null);
            
            // Load certificates from our default directory (once: setting the additional location may have loaded them)
            deviceCertificates.clear();
            // Device files only fill deviceCertificates; accepted chains then become key entries,
            // and CA certificates are added last as certificate entries under their system
            // aliases.
            loadCertificatesFromDefaultFolder();
            
            // Load all additional certificates if this is enabled and valid
            loadCertificatesFromAdditionalFolder();
            
            // Load all user trusted certificates from the internal storage
            loadUserTrustedCertificates();
            
            //Load Android trusted CA certificates
            loadAndroidTrustedCertificates();

            AppLog.i("Finished loading certificates");
          } catch (KeyStoreException e) {
            AppLog.e("KeyStoreException while creating certificate keystore", e);
          } catch (NoSuchAlgorithmException e) {
            AppLog.e("Unknown keystore algorithm", e);
          } catch (CertificateException e) {
            AppLog.e("CertificateException while loading certificates.", e);
          } catch (IOException e) {
            AppLog.e("IOException while loading certificates.", e);
          }
        }
      });
      httpsThread.run();
    }
  }

  /**
   * Add given certificate chain to Keystore as trusted certificate.
   * @param chain
   */
  @Override
  public void addCertificateChainToKeyStore(X509Certificate[] chain) {
    try {
      // chain[0] is treated as the leaf; its thumbprint serves as keystore alias, file name and
      // stored fingerprint, so callers must pass at least one certificate.
      String thumbPrint = CertificateHelper.getSHA1ThumbPrint(chain[0]);
      // Acceptance is recorded against the stored engine URL, not against any name inside the
      // certificate.
      String hostName = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
      
      // We can't re-add the same entry
      boolean isCertificateInKeyStore = false;
      // An alias match means this chain was added earlier or loaded from storage at startup, so
      // the list, file and self-signed record are left as they are.
      for (Enumeration<String> e = clientKeyStore.aliases(); e.hasMoreElements();) {
        String alias = e.nextElement();
        if (alias.equals(thumbPrint)) {
          isCertificateInKeyStore = true;
          break;
        }
      }
      
      // If its not in the keystore yet
      if (!isCertificateInKeyStore) {
        AppLog.d("Adding trusted certificate to keystore and saving it in secure storage");
        
        // Add certificate to the list of other certificates and keys as a trusted entry
        trustedCertificates.add(chain);
        // Uses the setKeyEntry overload that takes raw key bytes plus the full chain, aliased by
        // the leaf thumbprint.
        clientKeyStore.setKeyEntry(thumbPrint, CERT_KEY.getBytes(), chain);
        
        // Save the users acceptance of this certificate
        saveTrustedCertificateInStorage(chain);
        // Records or replaces the self-signed entry for this host with the new fingerprint and no
        // user list.
        updateSelfSignedListWithHostAndFingerprint(hostName, thumbPrint);
        
        // If this has been installed on the device, delete it from the device
        if (deviceCertificates != null) {
          for (X509Certificate cert : deviceCertificates) {
            if (CertificateHelper.getSHA1ThumbPrint(cert).equals(thumbPrint)) {
              // Removes matching files from the public folder or its /mnt/emmc fallback, and from
              // the additional location when enabled; each match is also dropped from
              // deviceCertificates.
              deleteCertificateFromDevice(thumbPrint);
              deleteCertificateFromAdditionalCertLocationOnDevice(thumbPrint);
              // The deletion modifies deviceCertificates, so stop iterating
              break;
            }
          }
        }
      }
      
      // Work out if we have already trusted this host
      CertificateData acceptedCertificate = userAcceptedTrustedCertificates.get(hostName);
      // This runs whether or not the chain was new, so a second user accepting the same host is
      // appended to the existing record, whose original fingerprint is kept.
      if (acceptedCertificate != null) {

        // Add this user
        List<String> acceptedUsers = acceptedCertificate.getAcceptedUsers();
        // The list is not checked for duplicates, so the same user accepting twice is stored
        // twice.
        acceptedUsers.add(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.USERNAME));
        
      } else {
        
        // Create fingerprint data
        List<String> acceptedUsers = new ArrayList<>();
        acceptedUsers.add(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.USERNAME));        
        // Example: host H and user U with no record yet give CertificateData(thumbPrint, H, [U]),
        // which the next line stores under H.
        acceptedCertificate = new CertificateData(thumbPrint, hostName, acceptedUsers);
      }
      
      // Add data
      userAcceptedTrustedCertificates.put(hostName, acceptedCertificate);
      // The whole map is rewritten as a JSON array of its values; on reading back, entries are
      // keyed again by their host name.
      saveUserTrustedCertificatesToDataStore();

      // Clears the user's choice so the next untrusted chain needs a fresh decision.
      resetdoesUserWantsToTrustCertificate();
    } catch (KeyStoreException e) {
      AppLog.e("KeyStoreException while adding certificate into keystore", e);
    }
  }

  /**
   * Reload the trusted certificates from given location.
   * @param additionalCertificateLocation
   */
  @Override
  public void setAdditionalCertificateLocation(String additionalCertificateLocation) {
    // The reload below refreshes only deviceCertificates from both folders; clientKeyStore is not
    // rebuilt.
    this.additionalCertLocation = additionalCertificateLocation;
    this.useAdditionalCertLocation = true;

    reloadCertificatesFromDefaultAndAditionalFolder();
  }

  @Override
  public void removeAdditionalCertificateLocation() {
    // The path is kept, so setUseAdditionalCertificateLocation(true) later reads the same folder
    // again.
    this.useAdditionalCertLocation = false;
    reloadCertificatesFromDefaultAndAditionalFolder();
  }

  /**
   * Set if we want to use additional location for certificates to be loaded.
   * @param useAdditionalLocation
   */
  @Override
  public void setUseAdditionalCertificateLocation(boolean useAdditionalLocation) {
    this.useAdditionalCertLocation = useAdditionalLocation;
    reloadCertificatesFromDefaultAndAditionalFolder();
  }

  /**
   * Returns the keystore.
   * @return keystore
   */
  @Override
  public KeyStore getClientKeyStore() {
    return clientKeyStore;
  }

  /**
   * @return The stored engine URL
   */
  @Override
  public String getHostName() {
    // May be null when no engine URL is stored; isCurrentHostCATrusted treats that as not trusted.
    return dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
  }

  /**
   * Use this method to let key store manager know that user explicitly trusts the last untrusted certificate or not. This method sets a boolean
   * variable named doesUserWantsToTrustCertificate to its value.
   * @param doesUserWantsToTrustCertificate
   */
  @Override
  public void setUserActionToTrustCertificate(boolean doesUserWantsToTrustCertificate) {
    // Stays set until addCertificateChainToKeyStore or resetUserSpecificValues clears it.
    this.doesUserWantsToTrustCertificate = doesUserWantsToTrustCertificate;
  }

  /**
   * @return if user explicitly trusts the last untrusted certificate or not ?
   */
  @Override
  public boolean doesUserWantsToTrustCertificate() {
    return doesUserWantsToTrustCertificate;
  }

  /**
   * @param fingerprint The certificate to check as a thumbprint
   * @return if the current user has already trusted a certificate in connecting to the host
   */
  @Override
  public boolean isUserTrustedCertificate(String fingerprint) {
    // False when the current host has no accepted record, when the record has no user list, or
    // when the current username is not in it.
    boolean result = false;
    String hostName = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);

    // Get the accepted certificate data for the current host
    CertificateData certificateData = userAcceptedTrustedCertificates.get(hostName);

    if (certificateData != null) {
      List<String> acceptedUsers = certificateData.getAcceptedUsers();
      if (acceptedUsers != null) {
        // Return true or false, depending on if the current user is in the list of allowed users
        result = acceptedUsers.contains(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.USERNAME));
      }
    }

    return result;
  }

  /**
   * Load certificates from additional folder.
   */
  @Override
  public void loadCertificatesFromAdditionalFolder() {
    // Without both conditions this silently loads nothing.
    if (useAdditionalCertLocation && additionalCertLocation != null) {
      try {
        File certificateFolder;
        certificateFolder = new File(additionalCertLocation);
        // The path may also name a single certificate file, which loadCertificatesFromFolder
        // handles.
        loadCertificatesFromFolder(certificateFolder, "userFolderCert");
      } catch (NoSuchAlgorithmException e) {
        AppLog.e("NoSuchAlgorithmException while loading certificates from additional folder.", e);
      } catch (CertificateException e) {
        AppLog.e("CertificateException while loading certificates from additional folder.", e);
      } catch (IOException e) {
        AppLog.e("IOException while loading certificates from additional folder.", e);
      }
    }
  }

  /**
   * @return a list of trusted certificates
   */
  @Override
  public List<X509Certificate[]> getTrustedCertificates() {
    // Returns the live list itself, so callers see later additions and removals.
    return trustedCertificates;
  }

  /**
   * Delete user trusted certificate from storage.
   * @param certificateChain
   */
  @Override
  public boolean deleteTrustedCertificate(X509Certificate[] certificateChain) {
    // False for a null or empty chain, when the stored file cannot be deleted (for example when it
    // is absent), or on KeyStoreException.
    boolean result = true;
    if (certificateChain != null && certificateChain.length >= 1) {
      try {
        File certificateFolder = context.getDir(CERTIFICATES_INTERNAL_STORAGE_FOLDER, Context.MODE_PRIVATE);
        String thumbprint = CertificateHelper.getSHA1ThumbPrint(certificateChain[0]);
        // Same name rule as saveTrustedCertificateInStorage, so the file for this chain is found
        // directly.
        File fileInFolder = new File(certificateFolder, CertificateHelper.getSHA1ThumbPrint(certificateChain[0]) + ".cer");
        
        // The file deletion gates all other cleanup; if it fails, the keystore entry, the list
        // entry and the host record all remain.
        if (fileInFolder.delete()) {
          // Remove the certificate
          if (trustedCertificates != null) {
            for (X509Certificate[] cert : trustedCertificates) {
              String cur = CertificateHelper.getSHA1ThumbPrint(cert[0]);
              if (thumbprint.equals(cur)) {
                // Removing while iterating is safe here only because the loop breaks at once,
                // before the iterator advances again.
                trustedCertificates.remove(cert);
                break;
              }
            }
          }
          
          // Remove the acceptance for the host
          if (userAcceptedTrustedCertificates != null) {

            // Only the first host whose record carries this fingerprint is removed; the break
            // right after the map removal keeps the values iterator from being used again.
            Collection<CertificateData> coll = userAcceptedTrustedCertificates.values();
            Iterator<CertificateData> iter = coll.iterator();
            while (iter.hasNext()) {
              CertificateData mapData = iter.next();
              if (mapData.getFingerprint().equals(thumbprint) && mapData.getHostName() != null) {
                userAcceptedTrustedCertificates.remove(mapData.getHostName());
                saveUserTrustedCertificatesToDataStore();
                break;
              }
            }
          }
          
          // Removes the key entry stored under the leaf thumbprint alias.
          clientKeyStore.deleteEntry(thumbprint);
          // Rereads the map from the data store, which was rewritten above when a host record was
          // removed.
          reloadAcceptedTrustedCertificatesForUser();
          // Rebuilds the request client so later connections reflect the changed keystore.
          requestService.reloadClient();          
        } else {
          // Nothing in memory or in the data store is changed in this case.
          result = false;
        }
      } catch (KeyStoreException e) {
        AppLog.e("KeyStoreException while deleting user trusted certificate.", e);
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Reloads the accepted trusted certificates to update those of the current logged in user.
   */
  @Override
  public void reloadAcceptedTrustedCertificatesForUser() {
    // Replaces the map with a fresh copy from the data store, so any in-memory record not yet
    // saved is discarded.
    userAcceptedTrustedCertificates = getAcceptedCertificates();
  }

  /**
   * This stores the current untrusted certificate. This is needed when the user wants to trust an untrusted certificate.
   * @param certChain
   */
  @Override
  public void setUntrustedCertificate(X509Certificate[] certChain) {
    // Keeps the caller's array reference; the chain is not copied.
    untrustedCertificate = certChain;
  }

  /**
   * @return the untrusted certificate stored in setUntrustedCertificate() method above.
   */
  @Override
  public X509Certificate[] getUntrustedCertificate() {
    return untrustedCertificate;
  }

  /**
   * It is true if Trust Manager is checking server certificate trust, otherwise it is false.
   * @param isCheckingServerTrust
   */
  @Override
  public void setIsCheckingServerTrust(final boolean isCheckingServerTrust) {
    this.isCheckingServerTrust = isCheckingServerTrust;
  }

  /**
   * @return if Trust Manager is checking server certificate trust, otherwise it is false.
   */
  @Override
  public boolean isCheckingServerTrust() {
    return isCheckingServerTrust;
  }

  /**
   * Checks if server is CA trusted
   */
  @Override
  public boolean isCATrusted(X509Certificate[] certificateChain) {
    // Walks from the leaf: at index i it first checks that certificate i-1 verifies with
    // certificate i's key, then whether certificate i's issuer CN equals a CA subject CN and that
    // CA's key verifies it. For [leaf, intermediate], a leaf with no CA match moves to i=1; a
    // broken link ends the walk with false. It is also false until CA certificates have been
    // loaded.
    boolean result = false;

    AppLog.v("Checking if server is CA trusted.");

    if (certificateChain != null && caCertificates != null) {
      // Check all certificates in chain
      for (int i = 0; i < certificateChain.length; i++) {
        X509Certificate cert = certificateChain[i];

        // Each certificate must be signed by the next one in the chain
        if (i > 0 && !isSignedBy(certificateChain[i - 1], cert)) {
          break;
        }

        // Check if the issuer matches any CA certificate and the CA signed it
        CertificateX500PrincipalHelper issuerDetails = new CertificateX500PrincipalHelper(cert.getIssuerX500Principal());
        for (X509Certificate caCert : caCertificates) {
          CertificateX500PrincipalHelper caCertSubDetails = new CertificateX500PrincipalHelper(caCert.getSubjectX500Principal());
          if (issuerDetails.getCN().equals(caCertSubDetails.getCN()) && isSignedBy(cert, caCert)) {
            result = true;
            break;
          }
        }

        // Stop looking if you find CA certificate
        if (result == true) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * @return true if the certificate's signature verifies with the issuer's public key
   */
  private boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
    try {
      // Every GeneralSecurityException from verify (bad key, bad signature, unknown algorithm,
      // encoding problem) becomes false instead of propagating.
      cert.verify(issuer.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }
  
  /**
   * Checks if current host is CA trusted
   */
  @Override
  public boolean isCurrentHostCATrusted() {
    // Depends only on the stored CA_HOSTS list and the engine URL, not on any certificate.
    boolean result;
    
    // Get the current host
    final String hostName = this.getHostName();
    if (hostName == null) {
      result = false;
    } else {
      // Check if the current host is in our list of CA certified
      List<String> certifiedList = getListFromJsonString(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.CA_HOSTS));      
      // CA_HOSTS holds a JSON array of host strings; a missing or empty value gives an empty list
      // and so false.
      result = certifiedList.contains(hostName);
    }
    
    return result;
  }

  /**
   * Resets doesUserWantsToTrustCertificate and isCheckingServerTrust.
   */
  @Override
  public void resetUserSpecificValues() {
    AppLog.v("Resetting values in keystore manager.");
    // Only these two flags are reset; the stored untrusted chain and the accepted records are
    // untouched.
    doesUserWantsToTrustCertificate = false;
    isCheckingServerTrust = false;
  }

  /**
   * Checks if server is previously self-signed.
   */
  @Override
  public boolean isPreviouslySelfSigned() {
    AppLog.v("Checking if server is previously self-signed.");
    String hostName = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
    Map<String, CertificateData> selfSignedHosts = getSelfSignedHosts();
    // A record exists for every host accepted through addCertificateChainToKeyStore until
    // deleteCertificateForHostName removes it.
    return selfSignedHosts.containsKey(hostName);
  }

  /**
   * Checks if server is previously CA certified.
   * Note this removes the host from the list if the certificate is installed on the phone
   */
  @Override
  public boolean isPreviouslyCACertified(X509Certificate[] certificateChain) {
    // True only when the host is in CA_HOSTS and no certificate of the chain matches a device
    // certificate; a match also removes the host from the stored list. A null chain with a listed
    // host returns true.
    boolean result = false;

    AppLog.v("Checking if server is previously CA certified.");
    String hostName = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
    List<String> certifiedList = getListFromJsonString(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.CA_HOSTS));

    // Check the host name is in the CA certified list
    if (certifiedList.contains(hostName)) {

      // Match whether the certificate turns up in the deviceCertificates list
      if (certificateChain != null) {
        for (X509Certificate cert : certificateChain) {
          String thumbprint = CertificateHelper.getSHA1ThumbPrint(cert);

          // If it matches, the host is no longer CA certified
          if (checkThumbprintInDeviceCertificates(thumbprint, certifiedList, hostName)) {
            AppLog.v("Found server certificate in device (Default location and Additional certificate location) certificates.");
            // result is still false here, so the early return reports that the host is not
            // previously CA certified.
            return result;
          }
        }
      }

      result = true;
    }
    return result;
  }

  /**
   * Checks the thumbprint is in the device certificates and updates the list if it does
   * @param thumbprint The thumbprint to check
   * @param certifiedList The array list to update if the cert is in the device certs list
   * @param hostName The host name to remove from the cert list
   * @return true if it is in the device certificates, false if not
   */
  private boolean checkThumbprintInDeviceCertificates(String thumbprint, List<String> certifiedList, String hostName) {
    // Mutates the caller's list and persists it at once, stopping at the first matching device
    // certificate.
    boolean result = false;

    if (deviceCertificates != null) {
      for (X509Certificate deviceCert : deviceCertificates) {
        String deviceThumbprint = CertificateHelper.getSHA1ThumbPrint(deviceCert);
        if (deviceThumbprint.equals(thumbprint)) {
          // If the certificate is found on the device then this application will not
          // make it trusted, so we must remove it from the list
          certifiedList.remove(hostName);

          dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.CA_HOSTS, getJsonStringFromList(certifiedList));

          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Adds the current host to the CA certified list.
   */
  @Override
  public void addHostToCACertifiedList() {
    // Adds the current engine URL to CA_HOSTS once; a host already listed is not added again.
    addHostToList(PersistentDataStoreImpl.StoredStringKeys.CA_HOSTS);
  }

  /**
   * Returns the previously stored certificate for given host data.
   * @param hostName
   * @return
   */
  @Override
  public X509Certificate[] getStoredCertificateForHostName(String hostName) {

    // Stays null when the host has no self-signed record, its file is absent, or reading it fails.
    X509Certificate[] certificateChain = null;

    Map<String, CertificateData> selfSignedHosts = getSelfSignedHosts();
    CertificateData hostDetails = selfSignedHosts.get(hostName);
    if (hostDetails != null) {
      try {
        // The record's fingerprint names the file in private storage.
        certificateChain = getTrustedCertificateFromStorage(hostDetails.getFingerprint());
      } catch (CertificateException e) {
        AppLog.e("CertificateException while getting stored certificate for given hostname", e);
      } catch (FileNotFoundException e) {
        AppLog.e("FileNotFoundException while getting stored certificate for given hostname", e);
      } catch (IOException e) {
        AppLog.e("IOException while getting stored certificate for given hostname", e);
      }
    }

    return certificateChain;

  }

  /**
   * Deletes the previously stored certificate for given host data.
   * @param hostName
   */
  @Override
  public void deleteCertificateForHostName(String hostName) {
    Map<String, CertificateData> selfSignedHosts = getSelfSignedHosts();
    CertificateData hostDetails = selfSignedHosts.get(hostName);

    // The self-signed record is removed even when deleteTrustedCertificate fails or receives a
    // null chain.
    if (hostDetails != null) {
      // Delete the certificate
      deleteTrustedCertificate(getStoredCertificateForHostName(hostName));

      // Update self-signed hosts list
      selfSignedHosts.remove(hostName);
      saveSelfSignedHostsToDataStore(selfSignedHosts);
    }
  }

  @Override
  public void setNeedToReloadDeviceCertificates(boolean value) {
    this.needToReloadDeviceCertificates = value;
  }

  /**
   * This method reloads Device Certificates (stored on device at default location and additional location).
   */
  @Override
  public void reloadDeviceCertificates() {
    // Clearing the flag after the reload means repeated calls do nothing until the flag is set
    // again.
    if (needToReloadDeviceCertificates) {
      reloadCertificatesFromDefaultAndAditionalFolder();
      needToReloadDeviceCertificates = false;
    }
  }

  @Override
  public boolean isFingerprintValidForCurrentHost(String fingerprint) {
    CertificateData certData = userAcceptedTrustedCertificates.get(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL));
    // Compares with the fingerprint in the accepted record stored under the current engine URL.
    return fingerprint.equals(certData.getFingerprint());
  }

  @Override
  public X509Certificate[] getPreviousCertificateForSSToNewSSError() {
    // Uses whatever engine URL is stored at the moment of the call.
    String previousHost = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
    return getStoredCertificateForHostName(previousHost);
  }

  /**
   * Reload certificates from Default and Additional (if set) folders.
   */
  private void reloadCertificatesFromDefaultAndAditionalFolder() {

    // Clearing first keeps repeated reloads from adding the same certificates twice; keystore
    // entries are not touched.
    deviceCertificates.clear();

    try {
      // Reload device certificates
      loadCertificatesFromDefaultFolder();
      loadCertificatesFromAdditionalFolder();

    } catch (NoSuchAlgorithmException e) {
      AppLog.e("Unknown keystore algorithm", e);
    } catch (CertificateException e) {
      AppLog.e("CertificateException while loading certificates.", e);
    } catch (IOException e) {
      AppLog.e("IOException while loading certificates.", e);
    }

  }

  private void updateSelfSignedListWithHostAndFingerprint(String hostName, String fingerPrint) {
    Map<String, CertificateData> selfSignedHosts = getSelfSignedHosts();
    // Replaces any earlier record for this host; self-signed records never carry a user list.
    selfSignedHosts.put(hostName, new CertificateData(fingerPrint, hostName, null));
    saveSelfSignedHostsToDataStore(selfSignedHosts);
  }

  private void saveSelfSignedHostsToDataStore(Map<String, CertificateData> selfSignedHosts) {
    Gson gson = new GsonBuilder().create();
    String json;
    try {
      // Only the values are written; each host key is recovered from its record's host name when
      // the JSON is read back.
      json = gson.toJson(selfSignedHosts.values());
      dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.SELF_SIGNED_HOSTS, json);
    } catch (JsonIOException e) {
      AppLog.e("JsonIOException while storing self-signed hosts to persistance store.", e);
    }
  }

  private void saveUserTrustedCertificatesToDataStore() {
    Gson gson = new GsonBuilder().create();
    String json;
    try {
      // Called after every change to userAcceptedTrustedCertificates so the stored JSON matches
      // the in-memory map.
      json = gson.toJson(userAcceptedTrustedCertificates.values());
      dataStore.storeValue(PersistentDataStoreImpl.StoredStringKeys.TRUSTED_CERTIFICATES, json);
    } catch (JsonIOException e) {
      AppLog.e("JsonIOException while storing list trusted certificates to persistance store.", e);
    }
  }

  /**
   * Method to add current host data to given persistence store key.
   * @param key
   */
  private void addHostToList(PersistentDataStoreImpl.StoredStringKeys key) {
    String hostName = dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
    String jsonString = dataStore.retrieveValue(key);

    // Reads the list afresh each time, so the stored value is the only source of truth.
    List<String> certifiedList = getListFromJsonString(jsonString);
    if (!certifiedList.contains(hostName)) {
      certifiedList.add(hostName);
      dataStore.storeValue(key, getJsonStringFromList(certifiedList));
    }
  }

  /**
   * Gets a json string from list.
   * @param list
   * @return
   */
  private String getJsonStringFromList(List<String> list) {
    Gson gson = new GsonBuilder().create();
    String json = "";
    try {
      json = gson.toJson(list);
    } catch (JsonIOException e) {
      AppLog.e("JsonIOException while converting list to json string.", e);
    }
    return json;
  }

  /**
   * Gets list from Json string.
   * @param jsonString
   * @return
   */
  private List<String> getListFromJsonString(String jsonString) {
    List<String> list = new ArrayList<>();

    // A null or empty stored value yields an empty list without calling Gson.
    if (StringUtils.isNotEmpty(jsonString)) {
      Gson gson = new GsonBuilder().create();
      Collection<String> collection;
      try {
        collection = gson.fromJson(jsonString, new TypeToken<Collection<String>>() {
        }.getType());
        list.addAll(collection);
      } catch (JsonIOException e) {
        AppLog.e("JsonIOException getting list from json string.", e);
      }
    }

    return list;
  }

  private Map<String, CertificateData> getSelfSignedHosts() {
    return getCertificateDataForJsonString(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.SELF_SIGNED_HOSTS));
  }

  private Map<String, CertificateData> getAcceptedCertificates() {
    return getCertificateDataForJsonString(dataStore.retrieveValue(PersistentDataStoreImpl.StoredStringKeys.TRUSTED_CERTIFICATES));
  }

  /**
   * Each record is keyed by its host name, so records sharing a host collapse: [{A, f1}, {A, f2}]
   * becomes A mapped to f2.
   */
  private Map<String, CertificateData> getCertificateDataForJsonString(String certJsonString) {
    Map<String, CertificateData> certificateDataMap = new HashMap<>();

    if (StringUtils.isNotEmpty(certJsonString)) {
      Gson gson = new GsonBuilder().create();

      try {
        Collection<CertificateData> certificateDataList = gson.fromJson(certJsonString, new TypeToken<Collection<CertificateData>>() {
        }.getType());
        if (certificateDataList != null) {
          for (CertificateData certData : certificateDataList) {
            certificateDataMap.put(certData.getHostName(), certData);
          }
        }
      } catch (JsonIOException e) {
        AppLog.e("JsonIOException while getting self-signed hosts from persistance store.", e);
      }
    }

    return certificateDataMap;
  }

  private void resetdoesUserWantsToTrustCertificate() {
    doesUserWantsToTrustCertificate = false;
  }

  private void saveTrustedCertificateInStorage(X509Certificate[] chain) {
    try {
      File certificateFolder = context.getDir(CERTIFICATES_INTERNAL_STORAGE_FOLDER, Context.MODE_PRIVATE);

      // Write the certificate chain to a file named after its thumbprint
      File fileInFolder = new File(certificateFolder, CertificateHelper.getSHA1ThumbPrint(chain[0]) + ".cer");
      // An existing file with the same thumbprint name is overwritten.
      FileOutputStream fos = new FileOutputStream(fileInFolder);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutput out = new ObjectOutputStream(bos);
      // The file holds a Java-serialized X509Certificate array rather than DER or PEM, despite the
      // .cer extension; only the ObjectInputStream readers below can load it.
      out.writeObject(chain);
      byte[] certificate = bos.toByteArray();
      bos.close();

      fos.write(certificate);
      fos.close();
    } catch (FileNotFoundException e) {
      AppLog.e("FileNotFoundException while saving trusted certificate into application internal storage.", e);

    } catch (IOException e) {
      AppLog.e("IOException while saving trusted certificate into application internal storage.", e);
    }
  }

  /**
   * fileName is a thumbprint without extension; for fingerprint F only a regular file named
   * exactly "F.cer" is read.
   */
  private X509Certificate[] getTrustedCertificateFromStorage(String fileName) throws CertificateException, FileNotFoundException, IOException {

    X509Certificate[] result = null;

    // Check the trusted certificate location does exist
    File trustedCertificateLocation = context.getDir(CERTIFICATES_INTERNAL_STORAGE_FOLDER, Context.MODE_PRIVATE);
    if (trustedCertificateLocation.exists()) {
      // listFiles returns null when the location is not a directory, which the checks below
      // handle.
      File[] files = trustedCertificateLocation.listFiles();
      if (trustedCertificateLocation.isDirectory()) {
        if (files != null) {
          // Read all the files in this location
          for (File file : files) {
            if (file.isFile() && file.getName().matches(CERT_FILE_REGEX) && file.getName().equals(fileName + ".cer")) {
              result = getUserTrustedCertificateFromStorage(file);
              break;
            }
          }
        }
      } else {
        // Covers the location itself being a single matching file.
        if (trustedCertificateLocation.isFile() && trustedCertificateLocation.getName().matches(CERT_FILE_REGEX) && trustedCertificateLocation.getName().equals(fileName + ".cer")) {
          result = getUserTrustedCertificateFromStorage(trustedCertificateLocation);
        }
      }
    } else {
      AppLog.d("Unable to find trusted certificate '" + trustedCertificateLocation.getAbsolutePath() + "'");
    }

    return result;
  }

  //Load certificate from the default folder
  private void loadCertificatesFromDefaultFolder() throws NoSuchAlgorithmException, CertificateException, IOException {
    
    // Get the folder
    File certificateFolder = Environment.getExternalStoragePublicDirectory(CERT_FOLDER_PATH);
    
    // Fall back to /mnt/emmc as an alternative location
    if (!certificateFolder.exists()) {
      // The fallback path is not checked here; loadCertificatesFromFolder logs and skips it if it
      // does not exist.
      AppLog.d("Unable to find certificate folder '" + certificateFolder + "', trying '/mnt/emmc' extension");
      certificateFolder = new File("/mnt/emmc" + CERT_FOLDER_PATH);
    }

    // Load the certificates
    loadCertificatesFromFolder(certificateFolder, "defaultFolderCert");
  }

  private void deleteCertificateFromDevice(String givenThumbprint) {
    File certificateFolder = Environment.getExternalStoragePublicDirectory(CERT_FOLDER_PATH);

    // Fall back to /mnt/emmc as an alternative location
    if (!certificateFolder.exists()) {
      // Same fallback as loading, so deletion targets the folder that loading read from.
      AppLog.d("Unable to find certificate folder '" + certificateFolder + "', trying '/mnt/emmc' extension");
      certificateFolder = new File("/mnt/emmc" + CERT_FOLDER_PATH);
    }

    // Delete all certificates with the given thumb print
    deleteCertificatesFromFolder(certificateFolder, givenThumbprint);
  }

  private void deleteCertificateFromAdditionalCertLocationOnDevice(String thumbPrint) {
    // Delete certificates from additional folder
    if (useAdditionalCertLocation && additionalCertLocation != null) {
      // Matches the conditions used by loadCertificatesFromAdditionalFolder, so only a folder that
      // was loaded is searched.
      File file = new File(additionalCertLocation);

      deleteCertificatesFromFolder(file, thumbPrint);
    }
  }

  /**
   * Loads the certificates from the internal storage if they were saved
   */
  private void loadUserTrustedCertificates() throws NoSuchAlgorithmException, CertificateException, IOException {
    File trustedCertificateLocation = context.getDir(CERTIFICATES_INTERNAL_STORAGE_FOLDER, Context.MODE_PRIVATE);

    if (trustedCertificateLocation.exists()) {
      AppLog.d("Loading certificates from folder '" + trustedCertificateLocation.getAbsolutePath() + "'");

      File[] files = trustedCertificateLocation.listFiles();
      if (trustedCertificateLocation.isDirectory()) {
        if (files != null) {
          // Read all the files in this location
          for (File file : files) {
            // Non-matching names are skipped inside the loader; an IOException from any file stops
            // the remaining files from loading.
            loadUserTrustedCertificatesFromStorage(file);
          }
        }
      } else {
        // There is only one certificate
        loadUserTrustedCertificatesFromStorage(trustedCertificateLocation);
      }
    } else {
      AppLog.d("Unable to find certificate folder '" + trustedCertificateLocation.getAbsolutePath() + "'");
    }
  }

  //Load trusted certificates from Android certificate store to ClientKeyStore and list.
  private void loadAndroidTrustedCertificates() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

    AppLog.d("Loading trusted CA certificates from Android device");

    //Load trusted CA certificates from Android certificate list
    KeyStore systemStore = null;
    // API 14 and above read the platform CA store with load(null, null); older versions open a BKS
    // file from javax.net.ssl.trustStore, or else java.home/etc/security/cacerts.bks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Android ICS (14) and above
      systemStore = KeyStore.getInstance("AndroidCAStore");
      AppLog.v("Loading trusted CA certificates from 'AndroidCAStore'");
      systemStore.load(null, null);

    } else {
      // System property that contains path to truststore file depending on the OS version
      systemStore = KeyStore.getInstance("BKS");
      String storePath = System.getProperty("javax.net.ssl.trustStore");

      // If property is not defined
      if (storePath == null) {
        String javaHome = System.getProperty("java.home");

        // Depending on version of OS
        storePath = javaHome + File.separator + "etc" + File.separator
                    + "security" + File.separator + "cacerts.bks";
      }

      AppLog.v("Loading trusted CA certificates from '" + storePath + "'");
      systemStore.load(new BufferedInputStream(new FileInputStream(storePath)), null);
    }
    

    // If the store is available
    if (systemStore != null) {

      // For every certificate loaded from key store
      for (Enumeration<String> e = systemStore.aliases(); e.hasMoreElements();) {

        // Get the certificate
        String alias = e.nextElement();
        // Each entry is cast to X509Certificate, then added both to caCertificates for isCATrusted
        // and to clientKeyStore under the same alias as in the system store.
        X509Certificate cert = (X509Certificate) systemStore.getCertificate(alias);

        // Add the certificate to our list
        caCertificates.add(cert);

        // Add the certificate to our key store
        clientKeyStore.setCertificateEntry(alias, cert);
        AppLog.v("Loading trusted CA certificate '" + cert.getSubjectDN().getName() + "'");
      }
    }
  }

  /**
   * Loads the files which contain valid certificate.
   */
  private void loadCertificatesFromFolder(File certificateFolder, String aliasPrefix) throws IOException, NoSuchAlgorithmException, CertificateException {

    // A missing location is only logged, so an absent folder yields no certificates without an
    // error.
    if (certificateFolder.exists()) {
      AppLog.d("Loading certificates from folder '" + certificateFolder.getAbsolutePath() + "'");

      File[] files = certificateFolder.listFiles();
      if (certificateFolder.isDirectory()) {
        if (files != null) {
          // Read all the files in this location
          for (File f : files) {
            loadCertificateFile(f, aliasPrefix);
          }
        }
      } else {
        // There is only one certificate
        loadCertificateFile(certificateFolder, aliasPrefix);
      }
    } else {
      AppLog.d("Unable to find certificate folder '" + certificateFolder.getAbsolutePath() + "'");
    }
  }

  private void deleteCertificatesFromFolder(File certificateFolder, String givenThumbprint) {

    if (certificateFolder.exists()) {
      AppLog.d("Loading certificates from folder '" + certificateFolder.getAbsolutePath() + "'");

      File[] files = certificateFolder.listFiles();
      if (certificateFolder.isDirectory()) {
        if (files != null) {
          // Read all the files in this location
          for (File f : files) {
            // Every matching file in the folder is checked, so duplicate copies of the certificate
            // are all removed.
            deleteCertificateFile(f, givenThumbprint);
          }
        }
      } else {
        // There is only one certificate
        deleteCertificateFile(certificateFolder, givenThumbprint);
      }
    } else {
      AppLog.d("Unable to find certificate folder '" + certificateFolder.getAbsolutePath() + "'");
    }

  }

  private void deleteCertificateFile(File f, String givenThumbprint) {
    if (f.isFile()) {
      if (f.getName().matches(CERT_FILE_REGEX)) {

        try {
          // The file is parsed as X.509 data by CertificateFactory, the same way
          // loadCertificateFile reads it, so its thumbprint matches the one computed at load time.
          CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
          FileInputStream fis = new FileInputStream(f);
          byte[] value = new byte[fis.available()];
          fis.read(value);
          fis.close();
          ByteArrayInputStream bais = new ByteArrayInputStream(value);

          X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

          if(CertificateHelper.getSHA1ThumbPrint(cert).equals(givenThumbprint)) {
            // Remove it from the device list
            deviceCertificates.remove(cert);

            // Delete the file from the device
            f.delete();
          }
        } catch (CertificateException e) {
          AppLog.e("CertificateException while deleting certificate file", e);
        } catch (FileNotFoundException e) {
          AppLog.e("FileNotFoundException while deleting certificate file", e);
        } catch (IOException e) {
          AppLog.e("IOException while deleting certificate file", e);
        }
      }
    }
  }

  /**
   * Load the individual certificate and add it to the device certificates list
   */
  private void loadCertificateFile(File f, String aliasPrefix) throws CertificateException, FileNotFoundException, IOException {

    // Only regular files whose names contain no whitespace and end in .cer or .crt, any letter
    // case, are read.
    if (f.isFile()
        && f.getName().matches(CERT_FILE_REGEX)) {

      // Load the file data into the array
      AppLog.v("Loading certificate '" + f.getName() + "'");
      CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
      FileInputStream fis = new FileInputStream(f);
      byte[] value = new byte[fis.available()];
      fis.read(value);
      fis.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(value);

      // Try to decode this as a certificate
      try {
        // Load the certificate
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

        // List device certificates
        deviceCertificates.add(cert);
        AppLog.v("Added self-signed certificate '" + cert.getSubjectDN().getName() + "' to device certificates list.");

      } catch (CertificateException e) {
        AppLog.e("CertificateException while reading certificate", e);
      }
    }
  }

  /**
   * Load certificate chain from internal storage and add it to client keystore.
   * @param f
   * @throws CertificateException
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void loadUserTrustedCertificatesFromStorage(File f) throws CertificateException, FileNotFoundException, IOException {

    if (f.isFile()
        && f.getName().matches(CERT_FILE_REGEX)) {

      // Load the file data into the array
      AppLog.v("Loading certificate '" + f.getName() + "'");

      try {
        FileInputStream fis = new FileInputStream(f);
        byte[] value = new byte[fis.available()];
        fis.read(value);
        fis.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(value);

        ObjectInput in = new ObjectInputStream(bais);
        // Reads the serialized array written by saveTrustedCertificateInStorage; a file in another
        // format throws an IOException that propagates to loadUserTrustedCertificates.
        X509Certificate[] chain = (X509Certificate[]) in.readObject();
        bais.close();

        // Add certificate chain into client keystore
        trustedCertificates.add(chain);
        // Same alias rule as addCertificateChainToKeyStore, so a later add of this chain sees the
        // alias and is skipped.
        clientKeyStore.setKeyEntry(CertificateHelper.getSHA1ThumbPrint(chain[0]), CERT_KEY.getBytes(), chain);

      } catch (ClassNotFoundException e) {
        AppLog.e("ClassNotFoundException while loading user trusted certificates into keystore", e);
      } catch (KeyStoreException e) {
        AppLog.e("KeyStoreException while loading user trusted certificates into keystore", e);
      }
    }
  }

  /**
   * @param f
   * @throws CertificateException
   * @throws FileNotFoundException
   * @throws IOException
   */
  private X509Certificate[] getUserTrustedCertificateFromStorage(File f) throws CertificateException, FileNotFoundException, IOException {

    // Load the file data into the array
    AppLog.v("Getting certificate '" + f.getName() + "'");
    // Null is returned only after a ClassNotFoundException; I/O and stream errors are thrown to
    // the caller.
    X509Certificate[] chain = null;

    try {
      FileInputStream fis = new FileInputStream(f);
      byte[] value = new byte[fis.available()];
      fis.read(value);
      fis.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(value);

      ObjectInput in = new ObjectInputStream(bais);
      chain = (X509Certificate[]) in.readObject();
      bais.close();

    } catch (ClassNotFoundException e) {
      AppLog.e("ClassNotFoundException while getting user trusted certificates from keystore", e);
    }

    return chain;
  }

}
