/*
 * Holds the bulk ciphers as shared constants. When the class loads, each one asks the installed
 * Cipher providers whether they can make its transformation, so the allowed flag depends on the
 * runtime.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

final class CipherSuite {
    static final BulkCipher BULK_NULL = new BulkCipher("NULL", 0, false);
    static final BulkCipher BULK_AES_128_CBC = new BulkCipher("AES/CBC/NoPadding", 16, true);
    static final BulkCipher BULK_RC4_128 = new BulkCipher("RC4", 0, false);
    static final BulkCipher BULK_AES_128_GCM = new BulkCipher("AES/GCM/NoPadding", 4, false);

    static final class BulkCipher {
        final String transformation;
        final int ivSize;
        final boolean isCBCMode;
        // whether this runtime can make the cipher
        final boolean allowed;

        BulkCipher(String transformation, int ivSize, boolean isCBCMode) {
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.isCBCMode = isCBCMode;
            // NULL is marked allowed without asking Cipher.getInstance.
            this.allowed = transformation.equals("NULL") || available(transformation);
        }

        /**
         * Any GeneralSecurityException from getInstance counts as unavailable; other exceptions
         * propagate out of class initialization.
         */
        private static boolean available(String transformation) {
            try {
                Cipher.getInstance(transformation);
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return transformation;
        }
    }
}
