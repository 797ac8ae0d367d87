/*
 * Matches host names with the TLS and service checkers against two certificates that keytool makes
 * once before all tests. One holds three DNS names and two IP addresses in its subjectAltName
 * beside a common name; the other has only a common name. Cases cover exact and wildcard DNS
 * matching, IP matching, common-name fallback, a wildcard past the first label, and Kerberos-style
 * principals.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HostNameCheckerTest {
    private static final HostNameChecker TLS = HostNameChecker.forType(HostNameChecker.TYPE_TLS);
    private static final HostNameChecker SERVICE = HostNameChecker.forType(HostNameChecker.TYPE_SERVICE);

    private static X509Certificate altNames;
    private static X509Certificate commonNameOnly;

    // a DNS name in a subjectAltName, DER-encoded in hex: keytool refuses a wildcard past the first label
    private static String dns(String name) {
        return String.format("82%02x", name.length()) + HexFormat.of().formatHex(name.getBytes());
    }

    @BeforeAll
    static void makeCertificates() throws Exception {
        String names = dns("www.example.com") + dns("*.example.org") + dns("www.*.example.net") + "87047f000001"
                + "871000000000000000000000000000000001";
        // keytool's -ext takes the subjectAltName OID with hex DER; the SEQUENCE length is half
        // the hex count, 75 bytes here, also in one-byte form.
        altNames = TestCertificates.certificate("CN=cn.example",
                String.format("2.5.29.17=30%02x", names.length() / 2) + names);
        commonNameOnly = TestCertificates.certificate("CN=host.example.net", null);
    }

    @Test
    void matchesDnsNamesExactlyAndByWildcard() {
        for (HostNameChecker checker : new HostNameChecker[] { TLS, SERVICE }) {
            assertDoesNotThrow(() -> checker.verify("WWW.example.com", altNames));
            assertDoesNotThrow(() -> checker.verify("mail.example.org", altNames));
            assertThrows(CertificateException.class, () -> checker.verify("a.b.example.org", altNames));
            assertThrows(CertificateException.class, () -> checker.verify("example.com", altNames));
            // the common name counts only without DNS names
            assertThrows(CertificateException.class, () -> checker.verify("cn.example", altNames));
        }
    }

    @Test
    void matchesIpAddressesAgainstIpNamesOnly() {
        assertDoesNotThrow(() -> TLS.verify("127.0.0.1", altNames));
        assertThrows(CertificateException.class, () -> TLS.verify("127.0.0.2", altNames));
        // the certificate's ::1 reads 0:0:0:0:0:0:0:1
        assertDoesNotThrow(() -> TLS.verify("::1", altNames));
        assertThrows(CertificateException.class, () -> TLS.verify("::2", altNames));
        // A certificate without IP names refuses an address.
        assertThrows(CertificateException.class, () -> TLS.verify("127.0.0.1", commonNameOnly));
    }

    @Test
    void typesDifferOnAWildcardPastTheFirstLabel() {
        assertDoesNotThrow(() -> TLS.verify("www.foo.example.net", altNames));
        assertThrows(CertificateException.class, () -> SERVICE.verify("www.foo.example.net", altNames));
        assertThrows(CertificateException.class, () -> TLS.verify("ftp.foo.example.net", altNames));
    }

    @Test
    void usesTheCommonNameWithoutDnsNames() {
        assertDoesNotThrow(() -> SERVICE.verify("HOST.example.net", commonNameOnly));
        assertThrows(CertificateException.class, () -> SERVICE.verify("other.example.net", commonNameOnly));
    }

    @Test
    void refusesAnUnknownType() {
        assertThrows(IllegalArgumentException.class, () -> HostNameChecker.forType((byte) 3));
    }

    @Test
    void matchesTheHostOfAServicePrincipal() {
        // The host between the slash and the realm is compared ignoring case; a principal without
        // that part matches no host.
        Principal service = () -> "host/Server.example.com@EXAMPLE.COM";
        assertTrue(HostNameChecker.matchesPrincipal("server.example.com", service));
        assertFalse(HostNameChecker.matchesPrincipal("other.example.com", service));
        assertFalse(HostNameChecker.matchesPrincipal("user", () -> "user@EXAMPLE.COM"));
    }
}
