/*
 * Generates a 256-bit EC key and checks that EcPointData encodes its public point uncompressed and
 * frames it with a one-byte length. The test also reads the point back through EncodedInput and
 * checks that printing produces output.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EcPointDataTest {

    @Test
    void encodesTheUncompressedPointAndReadsItBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();

        byte[] point = new EcPointData(key).getPoint();
        // A 256-bit field gives 32 bytes per coordinate, so the 0x04 marker plus X and Y make 65
        // bytes.
        assertEquals(65, point.length);
        assertEquals(4, point[0]);
        // Coordinates are unsigned and big-endian, so the BigInteger is built with signum 1;
        // otherwise a value whose top bit is set would come out negative.
        assertEquals(key.getW().getAffineX(), new BigInteger(1, Arrays.copyOfRange(point, 1, 33)));
        assertEquals(key.getW().getAffineY(), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));

        EcPointData message = new EcPointData(key);
        // The 65 point bytes plus the one-byte length prefix make 66.
        assertEquals(66, message.getEncodedLength());
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        message.encode(new EncodedOutput(encoded));
        assertEquals(66, encoded.size());
        EcPointData read = new EcPointData(new EncodedInput(new ByteArrayInputStream(encoded.toByteArray())));
        assertArrayEquals(point, read.getPoint());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        message.print(new PrintStream(printed));
        assertTrue(printed.size() > 0);
    }
}
