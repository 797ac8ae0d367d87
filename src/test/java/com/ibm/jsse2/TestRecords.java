package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The keys both sides of a test connection share, and the writing side's steps.
final class TestRecords {
    static final SecretKey AES_KEY = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    static final IvParameterSpec IV = new IvParameterSpec("fedcba9876543210".getBytes());
    static final SecretKey MAC_KEY = new SecretKeySpec("record mac key".getBytes(), "HmacSHA1");

    static RecordCipher cbc(ProtocolVersion version, boolean encrypt) throws Exception {
        return RecordCipher.create(version, CipherSuite.BULK_AES_128_CBC, AES_KEY, IV, null, encrypt);
    }

    static RecordCipher2 hmac(ProtocolVersion version) throws Exception {
        return new RecordCipher2("HmacSHA1", version, MAC_KEY);
    }

    // one record of the type, MAC'd, encrypted and sent to out
    static void send(ByteArrayOutputStream out, byte type, byte[] data, RecordCipher2 mac, RecordCipher cipher)
            throws IOException {
        SslOutputRecord record = new SslOutputRecord(type);
        record.write(data);
        record.macRecord(mac);
        record.encryptRecord(cipher);
        record.sendRecord(out, false, null);
    }
}
