package com.ibm.jsse2;

import java.nio.ByteBuffer;

/*
 * One wrap: the application data in the source buffers and the
 * outbound buffer its records go to.
 */
final class RecordPacket {
    final ByteBuffer buffer;
    private final ByteBuffer[] sources;
    private final int limit;

    RecordPacket(ByteBuffer[] sources, ByteBuffer buffer) {
        this.sources = sources;
        this.buffer = buffer;
        this.limit = buffer.limit();
    }

    int remaining() {
        int remaining = 0;
        for (ByteBuffer source : sources) {
            remaining += source.remaining();
        }
        return remaining;
    }

    // copies n bytes from the sources into the buffer at its position
    void gather(int n) {
        for (ByteBuffer source : sources) {
            int length = Math.min(n, source.remaining());
            ByteBuffer part = source.duplicate();
            part.limit(part.position() + length);
            buffer.put(part);
            source.position(part.position());
            n -= length;
        }
    }

    void resetLimit() {
        buffer.limit(limit);
    }
}
