/*
 * Measures KeyUtil.keySize on RSA, EC, DSA and DH public keys generated at chosen sizes. Also runs
 * KeyUtil.checkKey and checkKeySpec on DH public values: a generated y passes, while 1 and p - 1
 * are refused both as a spec and as a key built from that spec.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    private static int generatedKeySize(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return KeyUtil.keySize(generator.generateKeyPair().getPublic());
    }

    @Test
    void tellsTheSizeOfEachKindOfKey() throws Exception {
        assertEquals(1024, generatedKeySize("RSA", 1024));
        assertEquals(384, generatedKeySize("EC", 384));
        assertEquals(2048, generatedKeySize("DSA", 2048));
        assertEquals(2048, generatedKeySize("DH", 2048));
    }

    @Test
    void refusesDhPublicValuesOfOneAndPMinusOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        DHPublicKey generated = (DHPublicKey) generator.generateKeyPair().getPublic();
        DHParameterSpec params = generated.getParams();
        KeyFactory factory = KeyFactory.getInstance("DH");

        assertDoesNotThrow(() -> KeyUtil.checkKey(generated));
        assertDoesNotThrow(() -> KeyUtil.checkKeySpec(new DHPublicKeySpec(generated.getY(), params.getP(), params.getG())));
        // y = 1 and y = p - 1 are the well-known degenerate DH values, which confine the shared
        // secret to a subgroup of order 1 or 2.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, params.getP().subtract(BigInteger.ONE) }) {
            DHPublicKeySpec spec = new DHPublicKeySpec(y, params.getP(), params.getG());
            assertThrows(InvalidKeyException.class, () -> KeyUtil.checkKeySpec(spec));
            // KeyFactory must build the key without complaint, so the InvalidKeyException has to
            // come from checkKey.
            assertThrows(InvalidKeyException.class, () -> KeyUtil.checkKey(factory.generatePublic(spec)));
        }
    }
}
