/*
 * Wraps another X509TrustManager and adds checks when the caller passes a socket or an engine. The
 * two-argument methods and getAcceptedIssuers pass straight through. The socket and engine
 * variants first let the delegate validate the chain and then call checkEndpoint. That method
 * reads the handshake session and SSL parameters and verifies the peer host name against the first
 * certificate when an identification algorithm is set. It then runs an AlgorithmChecker over every
 * certificate in the chain, and any failure surfaces as CertificateException.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;

import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class EndpointCheckingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
    /**
     * Does the chain validation itself, and every check method calls it before any extra check.
     */
    private final X509TrustManager delegate;
    private static final String[] strings = decodeStrings();

    EndpointCheckingTrustManager(X509TrustManager trustManager) {
        delegate = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xc, String authType) throws CertificateException {
        delegate.checkClientTrusted(xc, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xc, String authType) throws CertificateException {
        delegate.checkServerTrusted(xc, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
        // The delegate runs first, so an untrusted chain is rejected before the endpoint and
        // algorithm checks. checkEndpoint can only add further rejections.
        checkEndpoint(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        checkEndpoint(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
        checkEndpoint(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        checkEndpoint(chain, authType, engine, false);
    }

    private void checkEndpoint(X509Certificate[] chain, String authType, Socket socket, boolean checkClient) throws CertificateException {
        // Extra checks happen only for a connected SSLSocket. A null, unconnected or plain socket
        // gets only the delegate's result.
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // The handshake session supplies the peer host and protocol. Without an active
            // handshake there is nothing to check against, so the chain is refused.
            if (session == null) {
                throw new CertificateException(strings[1]);
            }
            SSLParameters params = sslSocket.getSSLParameters();
            String endpointID = params.getEndpointIdentificationAlgorithm();
            // A null or empty algorithm skips host name checking, but the algorithm checks below
            // still run.
            if (endpointID != null && endpointID.length() != 0) {
                String hostname = session.getPeerHost();
                // The first entry is taken as the peer's own certificate, so the chain must hold
                // at least one certificate here.
                X509Certificate endpointCert = chain[0];
                EndpointVerifier.checkEndpoint(hostname, endpointCert, endpointID);
            }
            ProtocolVersion protocolVersion = ProtocolVersion.fromProtocol(session.getProtocol());
            CertificateValidationParams cvp;
            // From TLS 1.2 on, an ExtendedSSLSession's locally supported signature algorithms are
            // passed to the checker. An earlier protocol, or a session that is not an
            // ExtendedSSLSession, gets the constructor without that list.
            if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession) session;
                    String[] sigAlgs = extSession.getLocalSupportedSignatureAlgorithms();
                    cvp = new CertificateValidationParams(sslSocket, sigAlgs, true);
                } else {
                    cvp = new CertificateValidationParams(sslSocket, true);
                }
            } else {
                cvp = new CertificateValidationParams(sslSocket, true);
            }
            AlgorithmChecker algorithmChecker = new AlgorithmChecker(cvp);
            try {
                algorithmChecker.init(false);
                // Walks from the last certificate down to chain[0], the reverse of the array
                // order, after init(false). Each check gets an empty set as its second argument.
                for (int i = chain.length - 1; i >= 0; i--) {
                    algorithmChecker.check(chain[i], Collections.emptySet());
                }
            } catch (CertPathValidatorException e) {
                // A rejected certificate is reported as CertificateException, the type the trust
                // manager methods declare.
                throw new CertificateException(strings[0]);
            }
        }
    }

    private void checkEndpoint(X509Certificate[] chain, String authType, SSLEngine engine, boolean checkClient) throws CertificateException {
        // Unlike the socket form, this needs only a non-null engine, since there is no connection
        // state to test.
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session == null) {
                throw new CertificateException(strings[1]);
            }
            SSLParameters params = engine.getSSLParameters();
            String endpointID = params.getEndpointIdentificationAlgorithm();
            if (endpointID != null && endpointID.length() != 0) {
                String hostname = session.getPeerHost();
                X509Certificate endpointCert = chain[0];
                EndpointVerifier.checkEndpoint(hostname, endpointCert, endpointID);
            }
            ProtocolVersion protocolVersion = ProtocolVersion.fromProtocol(session.getProtocol());
            CertificateValidationParams cvp;
            // Makes the same signature-algorithm choice as the socket form, with the engine as the
            // source of parameters.
            if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession) session;
                    String[] sigAlgs = extSession.getLocalSupportedSignatureAlgorithms();
                    cvp = new CertificateValidationParams(engine, sigAlgs, true);
                } else {
                    cvp = new CertificateValidationParams(engine, true);
                }
            } else {
                cvp = new CertificateValidationParams(engine, true);
            }
            AlgorithmChecker algorithmChecker = new AlgorithmChecker(cvp);
            try {
                algorithmChecker.init(false);
                for (int i = chain.length - 1; i >= 0; i--) {
                    algorithmChecker.check(chain[i], Collections.emptySet());
                }
            } catch (CertPathValidatorException e) {
                throw new CertificateException(strings[0]);
            }
        }
    }

    // Stored strings are masked with a repeating five-value XOR key
    private static String[] decodeStrings() {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[i] ^= mask;
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
