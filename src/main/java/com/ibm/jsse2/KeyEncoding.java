/*
 * Subclasses give the message type, the encoded length, the wire encoding and a printout. The
 * shared debug instance is null unless the property names "handshake".
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/*
 * The body of a handshake message.
 */
abstract class KeyEncoding {
    static final Debug debug = Debug.getInstance("handshake");

    abstract int messageType();

    abstract int getEncodedLength();

    abstract void encode(EncodedOutput output) throws IOException;

    abstract void print(PrintStream out) throws IOException;
}
