package com.ibm.jsse2;

/*
 * The engine side's state: where control records go, and whether
 * application data is split.
 */
final class SslContext {
    final ByteBufferSink sink = new ByteBufferSink();

    // application data is split 1/n-1 for a CBC cipher under TLS 1.0 or older
    boolean needsSplit(RecordCipher cipher, ProtocolVersion version) {
        return cipher.isExplicitIv() && version.v <= ProtocolVersion.TLS10.v;
    }
}
