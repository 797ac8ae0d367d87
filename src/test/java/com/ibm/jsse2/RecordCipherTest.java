/*
 * Runs RecordCipher encrypt and decrypt pairs made by create with the same suite and key, and
 * expects the plaintext back from byte arrays, heap buffers and direct buffers. Other tests cover
 * three cases: a TLS 1.2 CBC record leads with a fresh IV block; a changed padding byte or an
 * oversized MAC length gives BadPaddingException; and create refuses a bulk cipher that is not
 * allowed.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestRecords.AES_KEY;
import static com.ibm.jsse2.TestRecords.IV;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCipherTest {
    private static final byte[] PLAIN = "twenty bytes of app".getBytes();

    /**
     * The two IVs may differ: in the TLS 1.1 call the decrypter gets no IV and still decrypts,
     * while TLS 1.0 needs the same IV on both sides.
     */
    private static void roundTrip(ProtocolVersion version, CipherSuite.BulkCipher suite, SecretKey key,
            IvParameterSpec encryptIv, IvParameterSpec decryptIv) throws Exception {
        RecordCipher encrypter = RecordCipher.create(version, suite, key, encryptIv, null, true);
        RecordCipher decrypter = RecordCipher.create(version, suite, key, decryptIv, null, false);

        // Encryption works in place and makes the record longer, so the array has room past the 19
        // plaintext bytes; the returned length is the ciphertext's.
        byte[] b = Arrays.copyOf(PLAIN, 64);
        int length = encrypter.encrypt(b, 0, PLAIN.length, (byte) 23);
        if (suite != CipherSuite.BULK_NULL) {
            assertFalse(Arrays.equals(PLAIN, Arrays.copyOf(b, PLAIN.length)), suite + " left the data plain");
        }
        // The fourth argument is the length of the MAC inside the record; 0 keeps every decrypted
        // byte as data, so the result is 19.
        assertEquals(PLAIN.length, decrypter.decrypt(b, 0, length, 0, (byte) 23));
        assertArrayEquals(PLAIN, Arrays.copyOf(b, PLAIN.length));

        ByteBuffer bb = ByteBuffer.allocate(64).put(PLAIN).flip();
        // The buffer form must return the same length as the array form and leave its position
        // past the ciphertext, so flip selects that ciphertext.
        assertEquals(length, encrypter.encryptBuffer(bb, (byte) 23));
        bb.flip();
        assertEquals(PLAIN.length, decrypter.decryptBuffer(bb, 0, (byte) 23));
        bb.flip();
        assertEquals(ByteBuffer.wrap(PLAIN), bb);

        // a direct buffer, holding less than a block
        ByteBuffer direct = ByteBuffer.allocateDirect(64).put(PLAIN, 0, 5).flip();
        encrypter.encryptBuffer(direct, (byte) 23);
        direct.flip();
        assertEquals(5, decrypter.decryptBuffer(direct, 0, (byte) 23));
        direct.flip();
        assertEquals(ByteBuffer.wrap(PLAIN, 0, 5), direct);
    }

    @Test
    void encryptsAndDecryptsEachKindOfCipherInBothForms() throws Exception {
        roundTrip(ProtocolVersion.TLS12, CipherSuite.BULK_NULL, null, null, null);
        roundTrip(ProtocolVersion.TLS10, CipherSuite.BULK_AES_128_CBC, AES_KEY, IV, IV);
        roundTrip(ProtocolVersion.TLS11, CipherSuite.BULK_AES_128_CBC, AES_KEY, IV, null);
        roundTrip(ProtocolVersion.TLS12, CipherSuite.BULK_RC4_128, new SecretKeySpec(new byte[16], "RC4"), null, null);
    }

    @Test
    void explicitIvMakesEachRecordDifferent() throws Exception {
        RecordCipher encrypter = RecordCipher.create(ProtocolVersion.TLS12, CipherSuite.BULK_AES_128_CBC, AES_KEY, IV, null, true);
        byte[] first = Arrays.copyOf(PLAIN, 64);
        byte[] second = Arrays.copyOf(PLAIN, 64);
        // the IV block, then the data and the padding
        assertEquals(48, encrypter.encrypt(first, 0, PLAIN.length, (byte) 23));
        encrypter.encrypt(second, 0, PLAIN.length, (byte) 23);
        assertNotEquals(ByteBuffer.wrap(first, 0, 16), ByteBuffer.wrap(second, 0, 16));
    }

    @Test
    void refusesAlteredPaddingAndTooShortRecords() throws Exception {
        RecordCipher encrypter = TestRecords.cbc(ProtocolVersion.TLS10, true);
        RecordCipher decrypter = TestRecords.cbc(ProtocolVersion.TLS10, false);
        byte[] b = Arrays.copyOf(PLAIN, 64);
        int length = encrypter.encrypt(b, 0, PLAIN.length, (byte) 23);
        // flips the last plaintext byte, the padding length, through the block before it
        b[length - 17] ^= 1;
        assertThrows(BadPaddingException.class, () -> decrypter.decrypt(b, 0, length, 0, (byte) 23));

        // A new encrypter and decrypter both start from IV, which keeps their TLS 1.0 CBC chains
        // in step.
        RecordCipher shortDecrypter = TestRecords.cbc(ProtocolVersion.TLS10, false);
        byte[] c = Arrays.copyOf(PLAIN, 64);
        int cLength = TestRecords.cbc(ProtocolVersion.TLS10, true).encrypt(c, 0, PLAIN.length, (byte) 23);
        // a MAC longer than what the record holds
        assertThrows(BadPaddingException.class, () -> shortDecrypter.decrypt(c, 0, cLength, 32, (byte) 23));
    }

    @Test
    void refusesBulkCipherThatIsNotAllowed() {
        CipherSuite.BulkCipher missing = new CipherSuite.BulkCipher("NoSuchCipher/CBC/NoPadding", 16, true);
        assertFalse(missing.allowed);
        assertThrows(NoSuchAlgorithmException.class,
                () -> RecordCipher.create(ProtocolVersion.TLS12, missing, AES_KEY, IV, null, true));
    }
}
