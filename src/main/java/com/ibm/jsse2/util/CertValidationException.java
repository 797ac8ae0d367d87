/*
 * Signals a certificate validation failure. NOT_TRUSTED is the shared message for an untrusted
 * chain, and the two-argument constructor keeps the cause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

class CertValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    static final String NOT_TRUSTED = "Certificate chain is not trusted";

    CertValidationException(String message) {
        super(message);
    }

    CertValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
