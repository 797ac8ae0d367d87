/*
 * Drives SslOutputRecord through write, macRecord, encryptRecord and sendRecord in that order and
 * inspects the bytes sent. One test decrypts a TLS 1.2 application-data record to find the data
 * and its HMAC. The others show handshake bytes reaching the RecordTransport at macRecord, and a
 * ClientHello rewritten into SSL 2.0 form once SSL20_HELLO is expected.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SslOutputRecordTest {

    @Test
    void sendsApplicationDataMacdAndEncryptedBehindTheHeader() throws Exception {
        byte[] data = "stream record".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestRecords.send(out, (byte) 23, data, TestRecords.hmac(ProtocolVersion.TLS12),
                TestRecords.cbc(ProtocolVersion.TLS12, true));

        byte[] record = out.toByteArray();
        // The header holds type 23, version 3.3 and a two-byte length whose high byte is 0, since
        // the body is 64 bytes.
        assertArrayEquals(new byte[] { 23, 3, 3, 0, (byte) (record.length - 5) }, Arrays.copyOf(record, 5));
        // IV, data, MAC and padding: four blocks
        assertEquals(5 + 64, record.length);

        // The 13 data bytes plus the 20-byte HMAC-SHA1 make 33, padded to 48, behind a 16-byte IV:
        // 64. Decryption skips the 5-byte header, takes 20 as the MAC length and leaves data then
        // MAC from offset 5, so length counts both.
        int length = TestRecords.cbc(ProtocolVersion.TLS12, false).decrypt(record, 5, record.length - 5, 20, (byte) 23);
        byte[] mac = TestRecords.hmac(ProtocolVersion.TLS12).compute((byte) 23, data, 0, data.length, false);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(data);
        expected.write(mac);
        assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(record, 5, 5 + length));
    }

    @Test
    void handshakeRecordFlushesIntoItsTransport() throws Exception {
        SslOutputRecord record = new SslOutputRecord((byte) 22);
        RecordTransport transport = new RecordTransport();
        record.setTransport(transport);
        byte[] finished = { 20, 0, 0, 2, 7, 8 };
        record.write(finished);
        // The transport already holds the message once macRecord has run, before anything is sent.
        record.macRecord(RecordCipher2.NULL_MAC);
        assertArrayEquals(finished, transport.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.encryptRecord(RecordCipher.NULL_CIPHER);
        record.sendRecord(out, false, null);
        assertArrayEquals(new byte[] { 22, 3, 3, 0, 6, 20, 0, 0, 2, 7, 8 }, out.toByteArray());
        // Sending adds only the record header; the transport is unchanged.
        assertArrayEquals(finished, transport.toByteArray());
    }

    @Test
    void sendsClientHelloInTheSsl20Format() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 0x5A);
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // Message type 1 and a 47-byte body: 2 version bytes (3.1), 32 random, 1 session id
        // length, 2 + 8 for the suites, 1 + 1 for compression.
        hello.write(new byte[] { 1, 0, 0, 47, 3, 1 });
        hello.write(random);
        // no session id; four suites, two with an SSL 2.0 kind; no compression
        hello.write(new byte[] { 0, 0, 8, 0, 4, 0, 10, (byte) 0xC0, 4, 0, 47, 1, 0 });

        SslOutputRecord record = new SslOutputRecord((byte) 22);
        RecordTransport transport = new RecordTransport();
        record.setTransport(transport);
        record.setExpectedVersion(ProtocolVersion.SSL20_HELLO);
        record.write(hello.toByteArray());
        record.macRecord(RecordCipher2.NULL_MAC);
        record.encryptRecord(RecordCipher.NULL_CIPHER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.sendRecord(out, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // A two-byte header with the top bit set and length 59 = 9 fixed bytes + 18 of cipher
        // specs + the 32-byte challenge (the random). Each of the six specs takes three bytes,
        // with the two SSL 2.0 kinds following 0x0004 and 0x000A.
        expected.write(new byte[] { (byte) 0x80, 59, 1, 3, 1, 0, 18, 0, 0, 0, 32,
                0, 0, 4, 1, 0, (byte) 0x80, 0, 0, 10, 7, 0, (byte) 0xC0, 0, (byte) 0xC0, 4, 0, 0, 47 });
        expected.write(random);
        byte[] v2 = out.toByteArray();
        assertArrayEquals(expected.toByteArray(), v2);
        // the handshake log holds the message as sent, without its two-byte header
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), transport.toByteArray());
    }
}
