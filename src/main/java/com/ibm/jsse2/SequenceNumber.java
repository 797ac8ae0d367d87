/*
 * Counts records and gives the count as the eight bytes the record MAC covers.
 */
package com.ibm.jsse2;

final class SequenceNumber {
    private long value;

    // the number as 8 bytes, big-endian
    byte[] getBytes() {
        byte[] bytes = new byte[8];
        // Byte 7 gets the low eight bits and byte 0 the top eight, so a value of 258 gives 00 00
        // 00 00 00 00 01 02.
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (value >>> shift);
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
