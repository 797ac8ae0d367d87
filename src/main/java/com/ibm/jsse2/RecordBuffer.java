/*
 * Holds one decrypted record's plaintext as a window into a byte array that reads drain from the
 * front.
 */
package com.ibm.jsse2;

/*
 * The plaintext of one record, read by the application.
 */
final class RecordBuffer {
    private byte[] data;
    private int position;
    private int end;

    boolean isValid() {
        return data != null;
    }

    int available() {
        return end - position;
    }

    /**
     * Copies at most what is left; once the window is drained, available is 0 and read returns 0.
     */
    int read(byte[] b, int offset, int length) {
        int n = Math.min(length, available());
        System.arraycopy(data, position, b, offset, n);
        position += n;
        return n;
    }

    void fill(byte[] b, int offset, int length) {
        // The caller's array is held by reference, not copied, and the window covers offset up to
        // offset+length.
        data = b;
        position = offset;
        end = offset + length;
    }

    /**
     * Types 20 to 23 get their protocol names; any other byte reads as "content type N".
     */
    static String contentName(byte type) {
        switch (type) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            return "content type " + type;
        }
    }
}
