/*
 * Turns debug output on by substrings of the javax.net.debug property, which is read once when the
 * class loads.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.HexFormat;
import java.util.Locale;

final class Debug {
    // the options named by the javax.net.debug system property, or null
    private static final String options = System.getProperty("javax.net.debug");

    static Debug getInstance(String option) {
        // Returns null when the option is off, so callers must test the instance before using it.
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        // This is a case-insensitive substring match: with the property "SSL,Handshake", both
        // "handshake" and "hand" count as on.
        return options != null
                && options.toLowerCase(Locale.ENGLISH).contains(option.toLowerCase(Locale.ENGLISH));
    }

    static void println(PrintStream out, String label, byte[] data) {
        out.println(label + ": " + (data == null ? "null" : HexFormat.ofDelimiter(" ").formatHex(data)));
    }
}
