/*
 * Wraps the AlgorithmConstraints taken from a socket's or engine's SSLParameters and, when a list
 * of signature algorithms is given, also refuses any signature algorithm that is not on that list.
 * Each public constructor reads the parameters once, when the object is built, and then passes to
 * the private constructor. The permits methods check the local list first and then defer to the
 * wrapped constraints. When the parameters carry no constraints, everything the local list allows
 * is permitted.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/*
 * The algorithm constraints of a socket or engine: those of its SSLParameters
 * and, where given, the locally supported signature algorithms.
 */
final class CertificateValidationParams implements AlgorithmConstraints {
    private final AlgorithmConstraints constraints;
    private final String[] supportedSignatureAlgorithms;

    CertificateValidationParams(SSLSocket socket, boolean withDefaultConstraints) {
        this(socket, null, withDefaultConstraints);
    }

    CertificateValidationParams(SSLSocket socket, String[] supportedSignatureAlgorithms,
            boolean withDefaultConstraints) {
        this(socket.getSSLParameters().getAlgorithmConstraints(), supportedSignatureAlgorithms);
    }

    CertificateValidationParams(SSLEngine engine, boolean withDefaultConstraints) {
        this(engine, null, withDefaultConstraints);
    }

    CertificateValidationParams(SSLEngine engine, String[] supportedSignatureAlgorithms,
            boolean withDefaultConstraints) {
        this(engine.getSSLParameters().getAlgorithmConstraints(), supportedSignatureAlgorithms);
    }

    private CertificateValidationParams(AlgorithmConstraints constraints,
            String[] supportedSignatureAlgorithms) {
        this.constraints = constraints;
        this.supportedSignatureAlgorithms = supportedSignatureAlgorithms;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
            AlgorithmParameters parameters) {
        // The local list applies only to signature checks; a null list means no local restriction,
        // so only the wrapped constraints decide.
        if (supportedSignatureAlgorithms != null && primitives.contains(CryptoPrimitive.SIGNATURE)
                && !isSupported(algorithm)) {
            return false;
        }
        // Null constraints come from parameters that set none, and they permit every algorithm.
        return constraints == null || constraints.permits(primitives, algorithm, parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return constraints == null || constraints.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        // Both the algorithm check and the key check must pass; once the algorithm is refused, the
        // key is not checked.
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }

    /**
     * Only reached with a non-null list. It is a case-insensitive linear match, so "sha256withrsa"
     * matches "SHA256withRSA", and an empty list refuses every signature algorithm.
     */
    private boolean isSupported(String algorithm) {
        for (String supported : supportedSignatureAlgorithms) {
            if (supported.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }
}
