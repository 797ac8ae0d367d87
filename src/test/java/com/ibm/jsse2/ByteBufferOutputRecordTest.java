/*
 * Tests ByteBufferOutputRecord on the engine path. A control record sent through an SslContext
 * lands in that context's sink, and application data gathered from two source buffers is written
 * into one outbound buffer. Each result is read back through SslConnection or AppDataInputStream,
 * which shows that it decrypts and that its MAC verifies.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteBufferOutputRecordTest {
    private static final byte[] DATA = "engine application data".getBytes();

    /**
     * Copies the buffer's remaining bytes, which advances its position. The reader gets a fresh
     * cipher and MAC, so its sequence numbers start in step with the writer's.
     */
    private static InputStream reader(ByteBuffer records, ProtocolVersion version) throws Exception {
        byte[] bytes = new byte[records.remaining()];
        records.get(bytes);
        return new AppDataInputStream(new SslConnection(new ByteArrayInputStream(bytes),
                TestRecords.cbc(version, false), TestRecords.hmac(version)));
    }

    @Test
    void controlRecordGoesToTheSink() throws Exception {
        SslContext context = new SslContext();
        ByteBufferOutputRecord alert = new ByteBufferOutputRecord((byte) 21, context);
        alert.write(new byte[] { 1, 0 });
        alert.sendControlRecord(TestRecords.hmac(ProtocolVersion.TLS12), TestRecords.cbc(ProtocolVersion.TLS12, true));

        ByteBuffer record = context.sink.take();
        // A second take returning null shows that the alert went out as exactly one record.
        assertNull(context.sink.take());
        // IV, then alert, MAC and padding in two blocks
        assertArrayEquals(new byte[] { 21, 3, 3, 0, 48 }, Arrays.copyOf(record.array(), 5));
        SslConnection connection = new SslConnection(new ByteArrayInputStream(record.array()),
                TestRecords.cbc(ProtocolVersion.TLS12, false), TestRecords.hmac(ProtocolVersion.TLS12));
        // Decrypting the record, verifying it and recognizing close_notify marks the connection
        // closed.
        connection.readRecord(new RecordBuffer());
        assertTrue(connection.isClosed());
    }

    private static ByteBuffer wrap(ProtocolVersion version) throws Exception {
        // Each wrap gets a fresh SslContext and record, so nothing carries over from one protocol
        // version to the other.
        ByteBufferOutputRecord app = new ByteBufferOutputRecord((byte) 23, new SslContext());
        app.setVersion(version);
        RecordPacket packet = new RecordPacket(new ByteBuffer[] { ByteBuffer.wrap(DATA, 0, 5),
                ByteBuffer.wrap(DATA, 5, DATA.length - 5) }, ByteBuffer.allocate(1024));
        // Writes all 23 bytes of DATA, 5 from the first source and 18 from the second, into the
        // 1024-byte buffer.
        app.writeAppData(packet, TestRecords.hmac(version), TestRecords.cbc(version, true));
        assertEquals(0, packet.remaining());
        // flip sets the limit to the bytes written and the position to 0, so the reader sees
        // exactly the records written.
        return packet.buffer.flip();
    }

    @Test
    void applicationDataIsSplitForCbcUnderTls10Only() throws Exception {
        InputStream tls10 = reader(wrap(ProtocolVersion.TLS10), ProtocolVersion.TLS10);
        byte[] b = new byte[64];
        // Under TLS 1.0 with a CBC cipher, the first record carries a single byte, so the read
        // stops there and the other 22 bytes come in the next record.
        assertEquals(1, tls10.read(b, 0, 64));
        assertEquals(DATA.length - 1, tls10.read(b, 1, 63));
        assertArrayEquals(DATA, Arrays.copyOf(b, DATA.length));

        InputStream tls12 = reader(wrap(ProtocolVersion.TLS12), ProtocolVersion.TLS12);
        // Under TLS 1.2 nothing is split, so all 23 bytes arrive in one record.
        assertEquals(DATA.length, tls12.read(b, 0, 64));
        assertArrayEquals(DATA, Arrays.copyOf(b, DATA.length));
    }
}
