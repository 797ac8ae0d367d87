/*
 * Stand-in for the provider's certificate path checker: refuses a certificate
 * whose signature algorithm or public key the constraints do not permit.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class AlgorithmChecker extends PKIXCertPathChecker {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), null)) {
            throw new CertPathValidatorException("Signature algorithm not permitted: " + x509.getSigAlgName());
        }
        if (!constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Public key not permitted: " + x509.getPublicKey().getAlgorithm());
        }
    }
}
