/*
 * Subclasses supply the trust anchors and build a trusted chain from the peer's certificates, any
 * extra certificates and the algorithm constraints. Validation uses date, or the current time when
 * date is null.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

abstract class CertPathBuilderBase {
    // the time chains are validated at, or null for the current time
    Date date;

    CertPathBuilderBase(String algorithm, String type) {
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}
