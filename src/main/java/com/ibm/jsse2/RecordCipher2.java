package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/*
 * The record MAC: an HMAC over the sequence number, the content type, the
 * protocol version and the fragment length, then the fragment.
 */
final class RecordCipher2 {

    static final RecordCipher2 NULL_MAC = new RecordCipher2();

    private final Mac mac;
    private final ProtocolVersion version;
    private final SequenceNumber sequence = new SequenceNumber();

    private RecordCipher2() {
        mac = null;
        version = ProtocolVersion.NONE;
    }

    RecordCipher2(String algorithm, ProtocolVersion version, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(algorithm);
        mac.init(key);
        this.version = version;
    }

    int size() {
        return mac == null ? 0 : mac.getMacLength();
    }

    // a simulated computation leaves the sequence number as it is
    byte[] compute(byte type, byte[] buf, int offset, int length, boolean isSimulated) {
        return compute(type, ByteBuffer.wrap(buf, offset, length), isSimulated);
    }

    // consumes the remaining bytes of the buffer
    byte[] compute(byte type, ByteBuffer bb, boolean isSimulated) {
        if (mac == null) {
            bb.position(bb.limit());
            return new byte[0];
        }
        int length = bb.remaining();
        mac.update(sequence.getBytes());
        mac.update(new byte[] { type, version.major, version.minor,
                (byte) (length >> 8), (byte) length });
        mac.update(bb);
        if (!isSimulated) {
            sequence.increment();
        }
        return mac.doFinal();
    }
}
