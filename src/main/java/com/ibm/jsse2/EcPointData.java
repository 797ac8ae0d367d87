/*
 * Holds an elliptic-curve public point as raw bytes. The point comes from an ECPublicKey, is read
 * from EncodedInput, or is left null. getEncodedLength and encode agree on the null case, since
 * neither counts nor writes anything. print always emits a heading and dumps the point only when
 * debug output is enabled.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

final class EcPointData extends KeyEncoding {
    private byte[] point;
    private static final String[] strings = decodeStrings();

    @Override
    int messageType() {
        return 16;
    }

    byte[] getPoint() {
        return point;
    }

    EcPointData(PublicKey publicKey) {
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        // The cast requires an ECPublicKey, and any other key type raises ClassCastException. The
        // point is encoded against the key's own curve.
        point = CryptoUtil.encodePoint(ecPublicKey.getW(), ecPublicKey.getParams().getCurve());
    }

    EcPointData(EncodedInput input) throws IOException {
        point = input.readBytes();
    }

    EcPointData() {
        point = null;
    }

    @Override
    int getEncodedLength() {
        // Reports the point plus one byte, so a 65-byte point gives 66. A null point gives 0.
        return point != null ? 1 + point.length : 0;
    }

    @Override
    void encode(EncodedOutput output) throws IOException {
        if (point != null) {
            output.writeBytes(point);
        }
    }

    @Override
    void print(PrintStream out) throws IOException {
        out.println(strings[0]);
        // The point is printed only when the debug field is set and the named option is on.
        if (debug != null && Debug.isOn(strings[1])) {
            Debug.println(out, strings[2], point);
        }
    }

    // Stored strings are masked with a repeating five-value XOR key
    private static String[] decodeStrings() {
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        // Each char is XORed with the key value chosen by its index mod 5. Index 7, for example,
        // uses the third value, 32.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[i] ^= mask;
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
