/*
 * Stand-in for a DER value: here only the string of a name attribute.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {
    private final String value;

    public DerValue(String value) {
        this.value = value;
    }

    public String getAsString() throws IOException {
        return value;
    }
}
