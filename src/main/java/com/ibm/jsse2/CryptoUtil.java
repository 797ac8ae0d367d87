/*
 * Static helpers that obtain JCA objects by algorithm name and encode an elliptic-curve point in
 * uncompressed form.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.Cipher;

final class CryptoUtil {

    // the uncompressed point: 0x04, then X and Y, each the size of the field
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // This is the number of bytes per coordinate: the field size in bits, rounded up to whole
        // bytes. A 256-bit field gives (256+7)>>3 = 32, so the encoded point is 1 + 2*32 = 65
        // bytes.
        int size = (curve.getField().getFieldSize() + 7) >> 3;
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        putCoordinate(point.getAffineX(), encoded, 1, size);
        putCoordinate(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static void putCoordinate(BigInteger value, byte[] out, int offset, int size) {
        // toByteArray is signed two's complement, so a 32-byte coordinate with its top bit set
        // comes back as 33 bytes with a leading 0. Copying only the last min(length, size) bytes
        // drops that byte, and a shorter value is right-aligned over the array's zero bytes.
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, out, offset + size - length, length);
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static MessageDigest getMd5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest getSha1Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }

    static Cipher getCipher(String transformation) throws GeneralSecurityException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
