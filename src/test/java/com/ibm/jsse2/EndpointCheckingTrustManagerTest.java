/*
 * Runs a real TLS handshake on the loopback address between a JDK server and a client. The
 * client's PKIX trust manager is wrapped in EndpointCheckingTrustManager. The tests check that the
 * endpoint identification algorithm set on the client socket decides whether the server's host
 * name is accepted. A handshake that passes delivers one byte from client to server; one that
 * fails throws SSLHandshakeException from the client's first write.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jsse2.util.TestCertificates;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class EndpointCheckingTrustManagerTest {

    // a handshake with a JDK server on localhost whose certificate names the host
    private static void handshake(String certifiedHost, String identification) throws Exception {
        // The same key store gives the server its key and the client its trust anchors, so the
        // chain is trusted and only the host check decides the outcome.
        KeyStore keyStore = TestCertificates.keyStore("CN=" + certifiedHost, "SAN=dns:" + certifiedHost);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(keyStore, TestCertificates.PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);

        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        X509TrustManager delegate = (X509TrustManager) trust.getTrustManagers()[0];
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[] { new EndpointCheckingTrustManager(delegate) }, null);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Runs on another thread because the client blocks in the handshake. The server side
            // accepts, handshakes on its first read and returns the byte it receives.
            Future<Integer> served = executor.submit(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    return accepted.getInputStream().read();
                }
            });
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory()
                    .createSocket("localhost", server.getLocalPort())) {
                SSLParameters parameters = client.getSSLParameters();
                // Set before the first write, which starts the handshake, so that handshake uses
                // this algorithm.
                parameters.setEndpointIdentificationAlgorithm(identification);
                client.setSSLParameters(parameters);
                client.getOutputStream().write(42);
                client.getOutputStream().flush();
                // A failed handshake throws from the write above, so get is reached only after a
                // handshake that passes. Closing the server socket and calling shutdownNow stop
                // the server task either way.
                assertEquals(42, served.get().intValue());
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void handshakePassesForTheCertifiedHostOnly() throws Exception {
        handshake("localhost", "HTTPS");
        // The certificate names other.example.com but the client connects to localhost, so the
        // HTTPS check must refuse it.
        assertThrows(SSLHandshakeException.class, () -> handshake("other.example.com", "HTTPS"));
    }

    @Test
    void identificationAlgorithmChoosesTheCheck() throws Exception {
        handshake("localhost", "LDAPS");
        // LDAPS passes for localhost just as HTTPS does, while FTP must fail the handshake even
        // though the name matches.
        assertThrows(SSLHandshakeException.class, () -> handshake("localhost", "FTP"));
    }
}
