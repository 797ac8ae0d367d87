/*
 * Runs the JDK's keytool in a child process to write a PKCS12 store holding one EC key pair and
 * its self-signed certificate under alias test. It then loads that store with PASSWORD and deletes
 * the file and its temporary directory; certificate returns only the certificate.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

// Key stores made at test time by the JDK's keytool: one EC key and its self-signed certificate.
public final class TestCertificates {
    public static final char[] PASSWORD = "changeit".toCharArray();

    public static KeyStore keyStore(String dname, String extension) throws Exception {
        // A new directory per call keeps calls from colliding.
        Path file = Files.createTempDirectory("certs").resolve("test.p12");
        List<String> command = new ArrayList<String>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "EC", "-dname", dname, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASSWORD)));
        if (extension != null) {
            command.add("-ext");
            command.add(extension);
        }
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged and all output is read before waitFor, so keytool cannot block on a
        // full pipe; a nonzero exit fails the test.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        // The file goes first because the directory must be empty to delete.
        Files.delete(file);
        Files.delete(file.getParent());
        return keyStore;
    }

    public static X509Certificate certificate(String dname, String extension) throws Exception {
        return (X509Certificate) keyStore(dname, extension).getCertificate("test");
    }
}
