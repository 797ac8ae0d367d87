package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/*
 * The finished records, in order, for the engine to take.
 */
final class ByteBufferSink {
    private final ArrayDeque<ByteBuffer> records = new ArrayDeque<ByteBuffer>();

    void write(ByteBuffer record) {
        records.add(record);
    }

    // the oldest record, or null
    ByteBuffer take() {
        return records.poll();
    }
}
