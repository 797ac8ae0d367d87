/*
 * Stand-in for a key held on a PKCS#11 device: rm() removes it from the device.
 */
package com.ibm.pkcs11;

public interface P11Key {
    void rm();
}
