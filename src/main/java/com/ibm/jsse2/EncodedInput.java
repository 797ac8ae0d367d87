/*
 * Reads the length-prefixed byte strings that EncodedOutput writes.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class EncodedInput {
    private final DataInputStream in;

    EncodedInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    // a one-byte length, then that many bytes
    byte[] readBytes() throws IOException {
        // The length is unsigned, 0 to 255; readFully throws EOFException if the stream ends
        // first.
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return bytes;
    }
}
