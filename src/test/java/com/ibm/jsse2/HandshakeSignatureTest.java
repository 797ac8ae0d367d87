/*
 * Signs with a 2048-bit RSA key that is made once for the whole class. It checks
 * HandshakeSignature with a named algorithm fed the data directly, and with raw NONEwithRSA fed
 * through an MD5 and SHA-1 digest pair. Each test signs, then verifies the same bytes; the first
 * test also shows that a changed byte fails.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandshakeSignatureTest {
    private static KeyPair keys;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Test
    void signsAndVerifiesOnlyTheSignedData() throws Exception {
        byte[] data = "server key exchange parameters".getBytes();

        HandshakeSignature signer = new HandshakeSignature("SHA256withRSA", ProtocolVersion.TLS12);
        signer.initSign(keys.getPrivate());
        // Feeding one byte and then the rest must sign the same bytes as feeding the whole array,
        // which is what the verifier does.
        signer.update(data[0]);
        signer.update(data, 1, data.length - 1);
        byte[] signature = signer.sign();

        // This verifier is built without a protocol version, yet it must accept the signature made
        // under TLS12.
        HandshakeSignature verifier = new HandshakeSignature("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        // Flipping the low bit turns the first byte from 's' into 'r', so verification must fail.
        data[0] ^= 1;
        verifier.update(data);
        assertFalse(verifier.verify(signature));
    }

    @Test
    void verifiesTheDigestPairThroughEitherVerify() throws Exception {
        byte[] data = "server key exchange parameters".getBytes();

        HandshakeSignature signer = digestPair();
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        HandshakeSignature verifier = digestPair();
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        // The data is fed again before the second verify. The offset-and-length form, here
        // covering the whole array, must agree with the plain form.
        verifier.update(data);
        assertTrue(verifier.verify(signature, 0, signature.length));
    }

    // the MD5 and SHA-1 pair that signatures before TLS 1.2 sign, raw
    private static HandshakeSignature digestPair() throws Exception {
        // useDigests is set before setDigests, and the raw signature then covers the 16-byte MD5
        // digest and the 20-byte SHA-1 digest of the data, 36 bytes in all.
        HandshakeSignature signature = new HandshakeSignature("NONEwithRSA");
        signature.useDigests = true;
        signature.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        return signature;
    }
}
