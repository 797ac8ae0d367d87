/*
 * Writes encrypted records with TestRecords into a byte array, then reads them back through
 * AppDataInputStream over an SslConnection. The tests check that reads and skips cross record
 * boundaries, that a bad MAC or an unexpected record fails the read, and that close_notify ends
 * the stream. The writer and the reader use separate cipher and MAC objects, so each side's
 * sequence number advances on its own.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class AppDataInputStreamTest {
    private static final ProtocolVersion TLS12 = ProtocolVersion.TLS12;

    /**
     * Each reader gets fresh cipher and MAC objects, so its MAC sequence starts at 0, in step with
     * the sender's first record.
     */
    private static AppDataInputStream reader(ByteArrayOutputStream records, RecordCipher2 mac) throws Exception {
        return new AppDataInputStream(new SslConnection(new ByteArrayInputStream(records.toByteArray()),
                TestRecords.cbc(TLS12, false), mac));
    }

    @Test
    void readsWhatTheStreamRecordsCarryUntilCloseNotify() throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        RecordCipher2 mac = TestRecords.hmac(TLS12);
        RecordCipher cipher = TestRecords.cbc(TLS12, true);
        TestRecords.send(records, (byte) 23, "hello, world".getBytes(), mac, cipher);
        TestRecords.send(records, (byte) 23, "second".getBytes(), mac, cipher);
        TestRecords.send(records, (byte) 21, new byte[] { 1, 0 }, mac, cipher);

        AppDataInputStream in = reader(records, TestRecords.hmac(TLS12));
        // No record has been read before the first read, so available is 0 even though three
        // records are waiting.
        assertEquals(0, in.available());
        assertEquals('h', in.read());
        // Reading 'h' pulled in the whole 12-byte first record, leaving 11 bytes.
        assertEquals(11, in.available());
        byte[] b = new byte[16];
        assertEquals(5, in.read(b, 0, 5));
        assertArrayEquals("ello,".getBytes(), java.util.Arrays.copyOf(b, 5));
        // The first record has 6 bytes left, " world", so skipping 7 crosses into "second" and
        // also drops its 's'.
        assertEquals(7, in.skip(7));
        assertEquals(5, in.read(b, 0, 16));
        assertArrayEquals("econd".getBytes(), java.util.Arrays.copyOf(b, 5));
        // The close_notify record closes the connection, so every read after it returns -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(b, 0, 16));
    }

    @Test
    void recordWithWrongMacFailsTheRead() throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        TestRecords.send(records, (byte) 23, "data".getBytes(), TestRecords.hmac(TLS12),
                TestRecords.cbc(TLS12, true));

        RecordCipher2 otherMac = new RecordCipher2("HmacSHA1", TLS12, new SecretKeySpec(new byte[20], "HmacSHA1"));
        AppDataInputStream in = reader(records, otherMac);
        // The MAC key differs, so the first record fails its check. The failure closes the
        // connection, and the next read gets end of stream instead of a second error.
        assertThrows(SSLException.class, in::read);
        assertEquals(-1, in.read());
    }

    @Test
    void unexpectedRecordOrFatalAlertFailsTheRead() throws Exception {
        // Sends a change_cipher_spec record, then an alert whose description byte is 40 rather
        // than close_notify's 0. Each passes its MAC check, but neither is application data.
        for (byte[] record : new byte[][] { { 20, 1 }, { 21, 2, 40 } }) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            TestRecords.send(records, record[0], java.util.Arrays.copyOfRange(record, 1, record.length),
                    TestRecords.hmac(TLS12), TestRecords.cbc(TLS12, true));
            assertThrows(SSLException.class, reader(records, TestRecords.hmac(TLS12))::read);
        }
    }
}
