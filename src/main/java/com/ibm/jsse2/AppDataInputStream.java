/*
 * Presents decrypted application data from an SslConnection as an InputStream. Reads drain a
 * RecordBuffer, and the connection refills it one record at a time through readRecord. The
 * single-byte read and skip both go through the array read, so all three share one buffer and one
 * lock. A class-wide flag, set once from a system property at class load, decides whether
 * available also counts the bytes the connection reports as pending. Closing the stream closes the
 * whole connection.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppDataInputStream extends InputStream
{
        private SslConnection source;

        /**
         * Holds the current record's plaintext. It is refilled only when empty, so one record's
         * bytes can be handed out across several reads.
         */
        RecordBuffer buffer;
        /**
         * Scratch array for read(), which delegates to the array read; both methods are
         * synchronized, so the instance lock guards it.
         */
        private final byte[] singleByte = new byte[1];

        /**
         * Shared by all instances; skip reads into it and discards the bytes, so its length caps
         * each skip step at 1024 bytes.
         */
        private static final byte[] skipBuffer = new byte[1024];

        private static final Debug debug = Debug.getInstance(decode(""));

        /**
         * Assigned only in the static initializer; when true, available adds the connection's
         * pending bytes to the buffered count.
         */
        private static boolean extraAvailable;

        AppDataInputStream(SslConnection source)
        {
            buffer = new RecordBuffer();
            this.source = source;
        }

        /**
         * Returns the number of bytes ready for reading.
         */
        @Override
        public int available() throws IOException
        {
            // A closed connection or an invalid buffer reports 0, even if bytes remain buffered.
            if (source.isClosed() || !buffer.isValid()) {
                return 0;
            }

            int rv = buffer.available();

            if (!extraAvailable) {
                return rv;
            }

            // For example, 100 buffered bytes and 300 pending bytes give 400 when the flag is set.
            return rv + source.pendingBytes();
        }

        @Override
        public synchronized int read() throws IOException
        {
            int rv = read(singleByte, 0, 1);
            // Masking with 255 maps a byte such as -1 (0xFF) to 255, so -1 stays free to mean end
            // of stream; a result of 0 is also reported as end of stream.
            return (rv <= 0 ? -1 : singleByte[0] & 255);
        }

        @Override
        public synchronized int read(byte[] buf, int off, int len) throws IOException
        {
            if (buf == null) {
                throw new NullPointerException();
            }
        
            // The third test is written as len > buf.length-off so that off+len cannot overflow
            // int.
            if (off < 0 || len < 0 || len > buf.length-off) {
                throw new IndexOutOfBoundsException();
            }
        
            if (source.isClosed()) {
                return -1;
            }

            try {
                // Loops until a record yields bytes; an empty buffer triggers readRecord, and a
                // connection that is closed afterwards ends the stream with -1.
                while (true) {
                    // read next record to the buffer if empty
                    if (buffer.available() == 0) {
                        source.readRecord(buffer);
                        if (source.isClosed()) {
                            return -1;
                        }
                    } else {
                        int lenToCopy = Math.min(len, buffer.available());
                        int rbRead = buffer.read(buf, off, lenToCopy);

                        // A zero-length request returns 0 as soon as the buffer holds data,
                        // without waiting for more.
                        if (len == 0 && rbRead == 0) {
                            return 0;
                        }

                        // A zero-byte copy with len > 0 only logs and loops again, so callers
                        // never get 0 for a non-empty request.
                        if (rbRead == 0) {
                            if (debug!=null && Debug.isOn(strings[0])) {
                                System.out.println(strings[1]);
                            }
                        } else {
                            return rbRead;
                        }
                    }
                }
            } catch (Exception ex) {
                // Every exception, IOException included, goes to the connection's handler; if the
                // handler returns, the caller sees end of stream.
                source.handleException(ex);
                return -1;
            }
        }

        @Override
        public synchronized long skip(long n) throws IOException
        {
            long bytesSkipped = 0;
            int toSkip, skipped;

            while (n > 0) {
                // Each step asks for at most 1024 bytes; n = 2500 reads 1024, 1024, then 452.
                toSkip = (int)Math.min(n, skipBuffer.length);
                skipped = read(skipBuffer, 0, toSkip);
                // Stops at end of stream, so a result below n means the stream ended early.
                if (skipped <= 0) {
                    break;
                }
                n -= skipped;
                bytesSkipped += skipped;
            }

            return bytesSkipped;
        }

        @Override
        public void close() throws IOException
        {
            source.close();
        }

        private static final String[] strings;
        static {
            strings = new String[] {
                    /*0 */ decode(""), 
                    /*1 */ decode(""), 
            };
            // The flag turns on only when the property equals the expected value, ignoring case;
            // an absent property leaves it false. The lookup runs in doPrivileged so the property
            // read is checked against this class's permissions.
            extraAvailable = false;
            final String maxAvailableProperty =
                    AccessController.doPrivileged(new PrivilegedAction<String>() {
                    @Override
                    public String run()
                    {
                        return System.getProperties().getProperty(decodeProperty(""));
                    }
                });
            if (decode("").equalsIgnoreCase(maxAvailableProperty)) {
                extraAvailable = true;
                if (debug != null && Debug.isOn(strings[0])) {
                    System.out.println(decode(""));
                }
            }
        }

        // Decodes an obfuscated string literal
        private static String decode(String str) {
            // XORs each char with a key chosen by its index modulo 5, after an extra XOR for
            // one-char strings, and interns the result.
            char[] a = str.toCharArray();
            if (a.length == 1) {
                a[0] ^= 0x2b;
            }
            for (int i = 0; i < a.length; i++) {
                int ixm = 43;
                switch (i % 5) {
                    case 0: ixm = 58;
                    break;
                    case 1: ixm = 105;
                    break;
                    case 2: ixm = 19;
                    break;
                    case 3: ixm = 91;
                    break;
                }
                a[i] = (char) (a[i] ^ ixm);
            }
            return new String(a).intern();
        }

        // Decodes the obfuscated property name and default value
        private static String decodeProperty(String str) {
            // Same scheme as decode with a different key cycle and no one-char case.
            char[] a = str.toCharArray();
            for (int i = 0; i < a.length; i++) {
                int ixm = 80;
                switch (i % 5) {
                    case 0: ixm = 34;
                    break;
                    case 1: ixm = 115;
                    break;
                    case 2: ixm = 94;
                    break;
                    case 3: ixm = 15;
                    break;
                }
                a[i] = (char) (a[i] ^ ixm);
            }
            return new String(a).intern();
        }
}
