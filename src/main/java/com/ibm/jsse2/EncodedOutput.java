/*
 * Writes byte strings prefixed with a one-byte length, for EncodedInput to read.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

final class EncodedOutput {
    private final OutputStream out;

    EncodedOutput(OutputStream out) {
        this.out = out;
    }

    // a one-byte length, then the bytes
    void writeBytes(byte[] bytes) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so a length of 300 is written as
        // 44.
        out.write(bytes.length);
        out.write(bytes);
    }
}
