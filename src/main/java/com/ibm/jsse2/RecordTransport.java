package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/*
 * The log of the handshake bytes flushed from handshake records.
 */
final class RecordTransport extends ByteArrayOutputStream {

    void update(byte[] b, int offset, int length) {
        write(b, offset, length);
    }
}
