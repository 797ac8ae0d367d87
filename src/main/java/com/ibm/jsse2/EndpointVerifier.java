/*
 * Maps an endpoint identification algorithm name to a host name check of a certificate.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.HostNameChecker;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

final class EndpointVerifier {

    // checks the host against the certificate by the endpoint identification algorithm
    static void checkEndpoint(String host, X509Certificate cert, String algorithm)
            throws CertificateException {
        // Names compare case-insensitively. HTTPS uses the TLS rule, LDAP and LDAPS use the
        // service rule, and any other name throws instead of skipping the check.
        if (algorithm.equalsIgnoreCase("HTTPS")) {
            HostNameChecker.forType(HostNameChecker.TYPE_TLS).verify(host, cert);
        } else if (algorithm.equalsIgnoreCase("LDAP") || algorithm.equalsIgnoreCase("LDAPS")) {
            HostNameChecker.forType(HostNameChecker.TYPE_SERVICE).verify(host, cert);
        } else {
            throw new CertificateException("Unknown identification algorithm: " + algorithm);
        }
    }
}
