/*
 * Reads one record at a time from the stream: first the 5-byte header, then the fragment. The
 * fragment is decrypted in place and checked against its MAC before its plaintext goes to a
 * RecordBuffer. Application data fills the buffer, a close_notify alert marks the connection
 * closed, and any other record throws. handleException closes the stream before it rethrows, so
 * the connection fails only once.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/*
 * The read side of a connection: records from an InputStream, decrypted
 * and checked against their MAC.
 */
final class SslConnection {
    private final DataInputStream in;
    private final RecordCipher readCipher;
    private final RecordCipher2 readMac;
    private boolean closed;

    SslConnection(InputStream in, RecordCipher readCipher, RecordCipher2 readMac) {
        this.in = new DataInputStream(in);
        this.readCipher = readCipher;
        this.readMac = readMac;
    }

    boolean isClosed() {
        return closed;
    }

    int pendingBytes() throws IOException {
        return in.available();
    }

    void readRecord(RecordBuffer buffer) throws IOException, BadPaddingException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte type = header[0];
        // Header bytes 3 and 4 hold the big-endian fragment length, masked so they count as
        // unsigned; for example, 0x00 and 0x30 give 48.
        byte[] fragment = new byte[((header[3] & 255) << 8) | (header[4] & 255)];
        in.readFully(fragment);

        int macSize = readMac.size();
        // The MAC follows the content, so the content length is what decrypt returns less macSize.
        // A negative result means the plaintext is shorter than a MAC.
        int length = readCipher.decrypt(fragment, 0, fragment.length, macSize, type) - macSize;
        // MessageDigest.isEqual compares in constant time. Passing false advances the MAC sequence
        // number, so records must be read in the order they were sent.
        if (length < 0 || !MessageDigest.isEqual(readMac.compute(type, fragment, 0, length, false),
                Arrays.copyOfRange(fragment, length, length + macSize))) {
            throw new SSLException("Bad record MAC");
        }

        if (type == 23) {
            buffer.fill(fragment, 0, length);
        } else if (type == 21 && length == 2 && fragment[1] == 0) {
            close();
        } else {
            throw new SSLException("Unexpected " + RecordBuffer.contentName(type) + " record");
        }
    }

    /**
     * Closes first, so the next read sees a closed stream. An IOException keeps its type; any
     * other exception is wrapped in an SSLException.
     */
    void handleException(Exception e) throws IOException {
        close();
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }

    void close() throws IOException {
        closed = true;
        in.close();
    }
}
