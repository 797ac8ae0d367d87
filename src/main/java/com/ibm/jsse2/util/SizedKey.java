package com.ibm.jsse2.util;

/*
 * A key that tells its own size, as keys from other providers may.
 */
public interface SizedKey {
    int getKeySize();
}
