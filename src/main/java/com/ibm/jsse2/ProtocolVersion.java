/*
 * A fixed set of protocol versions, looked up by their standard names. Each version is a 16-bit
 * wire value split into a major byte and a minor byte.
 */
package com.ibm.jsse2;

final class ProtocolVersion {
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion TLS13 = new ProtocolVersion(0x0304, "TLSv1.3");

    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    private static final ProtocolVersion[] KNOWN = { NONE, SSL20_HELLO, TLS10, TLS11, TLS12, TLS13 };

    final int v;
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int v, String name) {
        this.v = v;
        // TLSv1.2's 0x0303 gives major 3 and minor 3. NONE's -1 gives 0xFF for both, since the
        // byte cast keeps only the low eight bits.
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
        this.name = name;
    }

    /**
     * The name must match exactly, case included, so "tlsv1.2" is refused and "NONE" is found. An
     * unknown name throws rather than returning NONE.
     */
    static ProtocolVersion fromProtocol(String name) {
        for (ProtocolVersion version : KNOWN) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
