/*
 * Stand-in for the provider's hex dump encoder, used by the debug dumps:
 * sixteen bytes a line, each line led by its offset.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(data), out);
    }

    // consumes the remaining bytes of the buffer
    public void encodeBuffer(ByteBuffer data, OutputStream out) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        encodeBuffer(bytes, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X:", offset));
            for (int i = 0; i < n; i++) {
                text.append(String.format(" %02X", line[i]));
            }
            out.write(text.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
