/*
 * Computes or checks a handshake signature through one Signature object. For the algorithm named
 * by strings[3] the data goes into an MD5 and a SHA-1 digest instead; with the two-argument
 * constructor this happens only below TLS 1.2. At sign or verify time the Signature receives the
 * 36-byte concatenation of the two hashes. Callers must call initSign or initVerify, then update
 * one or more times, then sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class HandshakeSignature {
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    private Signature signature;
    /**
     * True while both digests hold no data. update clears it, and resetDigests or finishDigests
     * set it again, so a reset runs only when needed.
     */
    private boolean digestsReset;
    /**
     * Chooses the path for every update, sign and verify call, and only the constructors set it.
     */
    boolean useDigests = false;
    private static final String[] strings = decodeStrings();
    private static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));

    HandshakeSignature(String algorithm) throws NoSuchAlgorithmException {
        this.signature = CryptoUtil.getSignature(algorithm);
        if (algorithm.equals(strings[3])) {
            this.useDigests = true;
            this.md5Digest = CryptoUtil.getMd5Digest();
            this.sha1Digest = CryptoUtil.getSha1Digest();
            this.digestsReset = true;
        }
    }

    HandshakeSignature(String algorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
        this.signature = CryptoUtil.getSignature(algorithm);
        // Works like the one-argument constructor, except that TLS 1.2 and later always feed the
        // data straight into the Signature.
        if (algorithm.equals(strings[3]) && protocolVersion.v < ProtocolVersion.TLS12.v) {
            this.useDigests = true;
            this.md5Digest = CryptoUtil.getMd5Digest();
            this.sha1Digest = CryptoUtil.getSha1Digest();
            this.digestsReset = true;
        }
    }

    /**
     * Replaces both digests without touching useDigests or digestsReset. They are used only while
     * useDigests is true.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        this.md5Digest = md5;
        this.sha1Digest = sha1;
    }

    private void resetDigests() {
        if (!this.digestsReset) {
            this.md5Digest.reset();
            this.sha1Digest.reset();
            this.digestsReset = true;
        }
    }

    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        this.signature.initVerify(publicKey);
        if (debug != null && Debug.isOn(strings[0])) {
            System.out.println(strings[1] + publicKey.getAlgorithm() + strings[4] + this.signature.getProvider());
        }
    }

    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        if (this.useDigests) {
            // Drops any data left in the digests from an earlier use, so the new signature covers
            // only what follows.
            this.resetDigests();
        }
        this.signature.initSign(privateKey);
        if (debug != null && Debug.isOn(strings[0])) {
            System.out.println(strings[1] + privateKey.getAlgorithm() + strings[2] + this.signature.getProvider());
        }
    }

    void initSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException {
        if (this.useDigests) {
            this.resetDigests();
        }
        this.signature.initSign(privateKey, secureRandom);
        if (debug != null && Debug.isOn(strings[0])) {
            System.out.println(strings[1] + privateKey.getAlgorithm() + strings[2] + this.signature.getProvider());
        }
    }

    void update(byte b) throws SignatureException {
        if (this.useDigests) {
            this.digestsReset = false;
            this.md5Digest.update(b);
            this.sha1Digest.update(b);
        } else {
            this.signature.update(b);
        }
    }

    void update(byte[] bytes) throws SignatureException {
        // A null array fails here with NullPointerException before anything is updated.
        this.update(bytes, 0, bytes.length);
    }

    void update(byte[] bytes, int offset, int length) throws SignatureException {
        if (this.useDigests) {
            // Marking the digests dirty tells the next initSign that a reset is needed.
            this.digestsReset = false;
            this.md5Digest.update(bytes, offset, length);
            this.sha1Digest.update(bytes, offset, length);
        } else {
            this.signature.update(bytes, offset, length);
        }
    }

    private byte[] finishDigests() throws DigestException {
        if (this.useDigests) {
            // Bytes 0 to 15 hold the MD5 hash and bytes 16 to 35 the SHA-1 hash. Calling digest
            // also resets each MessageDigest, so the flag goes back to true.
            byte[] digestBytes = new byte[36];
            this.md5Digest.digest(digestBytes, 0, 16);
            this.sha1Digest.digest(digestBytes, 16, 20);
            this.digestsReset = true;
            return digestBytes;
        }
        // Callers reach this only when useDigests is true, so the null return never reaches the
        // Signature.
        return null;
    }

    byte[] sign() throws SignatureException {
        if (this.useDigests) {
            try {
                this.signature.update(this.finishDigests());
            } catch (GeneralSecurityException e) {
                // A DigestException from finishDigests is wrapped with its cause, so callers
                // handle one exception type.
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        if (this.useDigests) {
            try {
                this.signature.update(this.finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        // Verifies over the whole array, while the three-argument form below takes a slice.
        return this.signature.verify(signatureBytes, 0, signatureBytes.length);
    }

    boolean verify(byte[] signatureBytes, int offset, int length) throws SignatureException {
        if (this.useDigests) {
            try {
                this.signature.update(this.finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.verify(signatureBytes, offset, length);
    }

    private static String[] decodeStrings() {
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decodeString(decodeChars(encoded[n]));
        }
        return decoded;
    }

    // Single-char strings carry an extra mask on their first char
    private static char[] decodeChars(String s) {
        // A one-char string gets an extra XOR with 6 on that char before decodeString applies its
        // own key, which uses 78 at index 0.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    // Removes the repeating five-value XOR mask
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] ^= mask;
            i++;
        }
        return new String(chars).intern();
    }
}
