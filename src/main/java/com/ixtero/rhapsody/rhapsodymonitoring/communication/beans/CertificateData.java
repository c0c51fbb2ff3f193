/*
 * Immutable holder for a certificate's fingerprint, its host name and a list of accepted user
 * strings, all set once by the constructor; the list is kept and returned as the same reference
 * passed in.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import java.util.List;

public class CertificateData {

    private final String fingerprint;
    private final String hostName;
    private final List<String> acceptedUsers;

    public CertificateData(String fingerprint, String hostName, List<String> acceptedUsers) {
        super();
        this.fingerprint = fingerprint;
        this.hostName = hostName;
        this.acceptedUsers = acceptedUsers;
    }

    public String getHostName() {
        return hostName;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public List<String> getAcceptedUsers() {
        return acceptedUsers;
    }
}
